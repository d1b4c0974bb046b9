/*
 * Tests a gun plugin by loading its built jar through a real plugin manager and command map that
 * sit on a mocked server, then driving commands and player events with mocked players. The static
 * setup enables the plugin once and registers its commands. Helpers build players with chosen
 * permissions, run commands, capture the item a command puts in the inventory, and fire interact
 * events with that item in hand. Tests check messages, item properties, projectile velocities,
 * sounds and teleport cancellation. All tests share the one mocked world plus the static manager
 * and command map, so enable must finish first.
 */
package tom.plugin.gun;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.block.BlockFace;
import org.bukkit.command.*;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.*;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

/** Loads target/TomsGuns.jar as the server does; only the server and its players are mocked. */
class MainTest {
	/**
	 * Every gun permission, so a player built with all of them can obtain and fire any gun.
	 */
	static final String[] ALL = { "tomsguns.snow", "tomsguns.arrow", "tomsguns.fire", "tomsguns.tnt", "tomsguns.portal" };
	/**
	 * A single world mock is shared by every player, so a world.spawn stub made in one test stays
	 * in place for later ones.
	 */
	static final World world = mock(World.class);
	static SimplePluginManager manager;
	static SimpleCommandMap commands;

	/**
	 * The logger and item factory are stubbed and the server is installed before the jar loads,
	 * because item meta is created through the server's item factory. The commands are then
	 * registered under the "tomsguns" prefix so that run() can look them up by their bare names.
	 */
	@BeforeAll
	static void enable() throws Exception {
		Server server = mock(Server.class);
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		commands = new SimpleCommandMap(server);
		manager = new SimplePluginManager(server, commands);
		when(server.getPluginManager()).thenReturn(manager);
		Bukkit.setServer(server);
		manager.registerInterface(JavaPluginLoader.class);
		Plugin plugin = manager.loadPlugin(new File("target/TomsGuns.jar"));
		manager.enablePlugin(plugin);
		assertTrue(plugin.isEnabled());
		commands.registerAll("tomsguns", PluginCommandYamlParser.parse(plugin));
	}

	static Player player(String... permissions) {
		Player p = mock(Player.class);
		// Only the listed permissions answer true. Mockito returns false for any other permission.
		for (String permission : permissions) when(p.hasPermission(permission)).thenReturn(true);
		when(p.getInventory()).thenReturn(mock(PlayerInventory.class));
		// Each player stands at (1,2,3) with yaw 0 and pitch 0. Sound checks compare against this
		// same location.
		when(p.getLocation()).thenReturn(new Location(world, 1, 2, 3, 0, 0));
		when(p.getWorld()).thenReturn(world);
		return p;
	}

	static boolean run(CommandSender p, String command) {
		// Runs with no arguments and returns the command's own result. The tests expect false when
		// the sender lacks the permission or is the console.
		return commands.getCommand(command).execute(p, command, new String[0]);
	}

	/**
	 * A fresh player with every permission runs the command. The verify call fails unless addItem
	 * was called exactly once, so the captured stack is the gun itself.
	 */
	static ItemStack gun(String command) {
		Player p = player(ALL);
		run(p, command);
		ArgumentCaptor<ItemStack> item = ArgumentCaptor.forClass(ItemStack.class);
		verify(p.getInventory()).addItem(item.capture());
		return item.getValue();
	}

	/**
	 * The gun comes from a separate player. The clicker's inventory stays untouched, and only the
	 * clicker's own permissions decide whether the gun fires.
	 */
	static void click(Player p, String command, Action action) {
		ItemStack gun = gun(command);
		when(p.getItemInHand()).thenReturn(gun);
		manager.callEvent(new PlayerInteractEvent(p, action, gun, null, BlockFace.SELF));
	}

	static <T extends Entity> T moving(Class<T> type) {
		T entity = mock(type);
		// A unit velocity along x makes the expected velocity show the multiplier directly. For
		// example, the snowball's (1,0,0) becomes (5,0,0), a factor of 5.
		when(entity.getVelocity()).thenReturn(new Vector(1, 0, 0));
		return entity;
	}

	@Test
	void uminfoAnswersAnyone() {
		Player p = player();
		assertTrue(run(p, "uminfo"));
		verify(p).sendMessage("§5Not§7>> §fRegistered");
		ConsoleCommandSender console = mock(ConsoleCommandSender.class);
		assertTrue(run(console, "uminfo"));
		verify(console).sendMessage("§5Not§7>> §fRegistered");
		// uminfo works for the console, but a gun command returns false there.
		assertFalse(run(console, "snowgun"));
	}

	@ParameterizedTest
	@CsvSource({
		"snowgun,   tomsguns.snow,  §4Waffe erhalten,     IRON_HOE,     §bSnowballGun, Toms Snowball|Not Very DEADLY,  0",
		"arrowgun,  tomsguns.arrow, §4Waffe erhalten,     DIAMOND_HOE,  §2ArrowGun,    ArrowGun|Also Very DEADLY,      0",
		"firegun,   tomsguns.fire,  §cFiregun Equipped,   GOLD_HOE,     §4FireGun,     FireGun|Burns the shit down,    0",
		"tntgun,    tomsguns.tnt,   §4Waffe erhalten,     IRON_PICKAXE, §4TNTGun,      TnTGun|Blows the shit up,       0",
		"portalgun, tomsguns.portal,  §2PortalGun Equipped, BLAZE_ROD,    §bPortalGun,   warps you around the world,     1" })
	void gunCommandGivesItsGunOnlyWithItsPermission(String command, String permission, String message, Material type,
			String name, String lore, int digSpeed) {
		Player p = player(permission);
		assertTrue(run(p, command));
		verify(p).sendMessage(message);
		ItemStack gun = gun(command);
		assertEquals(type, gun.getType());
		assertEquals(name, gun.getItemMeta().getDisplayName());
		assertEquals(Arrays.asList(lore.split("\\|")), gun.getItemMeta().getLore());
		// Only the portal gun carries a DIG_SPEED level, which is 1. Every other gun has 0.
		assertEquals(digSpeed, gun.getEnchantmentLevel(Enchantment.DIG_SPEED));

		Player other = player();
		assertFalse(run(other, command));
		verify(other.getInventory(), never()).addItem(any());
	}

	@Test
	void rightClickFiresEachGun() {
		Player p = player(ALL);
		Location at = p.getLocation();
		Snowball snowball = moving(Snowball.class);
		when(p.throwSnowball()).thenReturn(snowball);
		click(p, "snowgun", Action.RIGHT_CLICK_AIR);
		// 5 times the mocked (1,0,0). The arrow and the fireball below are checked for 3 times the
		// same vector.
		verify(snowball).setVelocity(new Vector(5, 0, 0));
		verify(p).playSound(at, Sound.FIREWORK_BLAST, 3.0F, 1.7F);
		click(p, "snowgun", Action.RIGHT_CLICK_BLOCK);
		verify(p, times(2)).throwSnowball();

		Arrow arrow = moving(Arrow.class);
		when(p.shootArrow()).thenReturn(arrow);
		click(p, "arrowgun", Action.RIGHT_CLICK_AIR);
		verify(arrow).setVelocity(new Vector(3, 0, 0));
		verify(p).playSound(at, Sound.EXPLODE, 3.0F, 1.7F);

		SmallFireball fireball = moving(SmallFireball.class);
		when(p.launchProjectile(SmallFireball.class)).thenReturn(fireball);
		click(p, "firegun", Action.RIGHT_CLICK_AIR);
		verify(fireball).setIsIncendiary(true);
		verify(fireball).setYield(0.0F);
		verify(fireball).setVelocity(new Vector(3, 0, 0));
		verify(p).playSound(at, Sound.FIRE_IGNITE, 3.0F, 1.7F);

		TNTPrimed tnt = mock(TNTPrimed.class);
		when(world.spawn(at, TNTPrimed.class)).thenReturn(tnt);
		click(p, "tntgun", Action.RIGHT_CLICK_AIR);
		// Yaw 0 and pitch 0 face (0,0,1), so (0,0,2) equals twice the facing. The pearl below gets
		// five times the facing.
		verify(tnt).setVelocity(new Vector(0, 0, 2));
		verify(p).playSound(at, Sound.FIREWORK_LAUNCH, 3.0F, 1.0F);

		EnderPearl pearl = mock(EnderPearl.class);
		when(p.launchProjectile(EnderPearl.class)).thenReturn(pearl);
		click(p, "portalgun", Action.RIGHT_CLICK_AIR);
		verify(pearl).setVelocity(new Vector(0, 0, 5));
	}

	@Test
	void gunsFireOnlyWithLoreAndPermissions() {
		Player p = player(ALL);
		// An iron hoe without the gun's lore must not fire, even when the player holds every
		// permission.
		ItemStack plain = new ItemStack(Material.IRON_HOE);
		when(p.getItemInHand()).thenReturn(plain);
		manager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, plain, null, BlockFace.SELF));
		verify(p, never()).throwSnowball();

		Player noSnow = player("tomsguns.arrow");
		Arrow arrow = moving(Arrow.class);
		when(noSnow.shootArrow()).thenReturn(arrow);
		click(noSnow, "arrowgun", Action.RIGHT_CLICK_AIR);
		verify(noSnow).shootArrow();
		// A real snow gun in the hand of a player without tomsguns.snow must throw nothing.
		click(noSnow, "snowgun", Action.RIGHT_CLICK_AIR);
		verify(noSnow, never()).throwSnowball();
	}

	/**
	 * Calls a teleport event to (5,6,7) and reports whether a listener cancelled it.
	 */
	static boolean cancelled(Player p, TeleportCause cause) {
		PlayerTeleportEvent event = new PlayerTeleportEvent(p, p.getLocation(), new Location(world, 5, 6, 7), cause);
		manager.callEvent(event);
		return event.isCancelled();
	}

	@Test
	void pearlTeleportWithPortalGunLandsWithoutDamage() {
		Player p = player();
		ItemStack gun = gun("portalgun");
		when(p.getItemInHand()).thenReturn(gun);
		// The player has no permissions, yet an ender-pearl teleport with the portal gun in hand
		// is cancelled and replaced by a direct teleport.
		assertTrue(cancelled(p, TeleportCause.ENDER_PEARL));
		verify(p).teleport(new Location(world, 5, 6, 7));
		verify(p).setNoDamageTicks(1);
		assertFalse(cancelled(p, TeleportCause.COMMAND));
		when(p.getItemInHand()).thenReturn(new ItemStack(Material.STICK));
		assertFalse(cancelled(p, TeleportCause.ENDER_PEARL));
		// Exactly one teleport occurs in total: the COMMAND cause and the stick in hand both leave
		// the event alone.
		verify(p).teleport(any(Location.class));
	}
}
