/*
 * Hands out tool items tagged with a display name and lore through player commands, and turns
 * right-clicks with those items into projectile shots. The command handler and the interact
 * handler share no state; they connect only through the item material and the presence of lore
 * that the commands set. The interact handler fires for an item with any lore of the right
 * material, whatever the lore text. The teleport handler completes the blaze-rod item by
 * redirecting the ender-pearl landing.
 */
package tom.plugin.gun;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as both the plugin and its own event listener.
 */
public class Main extends JavaPlugin implements Listener{
	
	public void onEnable() {
		System.out.println(ChatColor.YELLOW + "[INFO]" + ChatColor.AQUA + "TomsGuns Geladen");
		this.getLogger().info("Enabled.");
		// Registering this instance is what makes the server call the two @EventHandler methods.
		// Without it, the commands would still hand out items but clicks and teleports would do
		// nothing.
		this.getServer().getPluginManager().registerEvents(this, this);
		
	}
	/**
	 * Every item is rebuilt on each call and the command is then matched by name. It returns true
	 * when handled and false otherwise, which makes Bukkit show the command's usage text. For
	 * example, the console running snowgun reaches the null check and gets false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdlabel, String[] args) {
		Player p = sender instanceof Player ? (Player) sender : null;
		
		final ItemStack diamondaxe = new ItemStack(Material.DIAMOND_AXE, 1);
		
		final ItemMeta imeta = diamondaxe.getItemMeta();
		
		imeta.setDisplayName(ChatColor.DARK_PURPLE + "UltraAxe");
		imeta.setLore(Arrays.asList("Zerstört", "Alles"));
		diamondaxe.setItemMeta(imeta);
		
		final ItemStack kohle = new ItemStack(Material.COAL, 1);
		
		final ItemMeta meta = kohle.getItemMeta();
		
		meta.setDisplayName(ChatColor.GRAY + "Jonas");
		meta.setLore(Arrays.asList("Jonas Mustermann", "Eritrea"));
		kohle.setItemMeta(meta);
		
		final ItemStack gun = new ItemStack(Material.IRON_HOE, 1);
		final ItemMeta pimeta = gun.getItemMeta();
		
		pimeta.setLore(Arrays.asList("Toms Snowball", "Not Very DEADLY"));
		pimeta.setDisplayName(ChatColor.AQUA + "SnowballGun");
		gun.setItemMeta(pimeta);
		
		ItemStack gun2 = new ItemStack(Material.DIAMOND_HOE);
		final ItemMeta gun2meta = gun2.getItemMeta();
		
		gun2meta.setLore(Arrays.asList("ArrowGun", "Also Very DEADLY"));
		gun2meta.setDisplayName(ChatColor.DARK_GREEN + "ArrowGun");
		gun2.setItemMeta(gun2meta);
		
		ItemStack gun3 = new ItemStack(Material.GOLD_HOE);
		final ItemMeta gun3meta = gun3.getItemMeta();
		
		gun3meta.setDisplayName(ChatColor.DARK_RED + "FireGun");
		gun3meta.setLore(Arrays.asList("FireGun", "Burns the shit down"));
		gun3.setItemMeta(gun3meta);
		
		ItemStack gun4 = new ItemStack(Material.IRON_PICKAXE);
		final ItemMeta gun4meta = gun4.getItemMeta();
		
		gun4meta.setDisplayName(ChatColor.DARK_RED + "TNTGun");
		gun4meta.setLore(Arrays.asList("TnTGun", "Blows the shit up"));
		gun4.setItemMeta(gun4meta);
		
		ItemStack gun5 = new ItemStack(Material.BLAZE_ROD);
		final ItemMeta gun5meta = gun5.getItemMeta();
		
		gun5meta.setDisplayName(ChatColor.AQUA + "PortalGun");
		gun5meta.setLore(Arrays.asList("warps you around the world"));
		gun5.setItemMeta(gun5meta);
		
		// The unsafe variant skips the check that the enchantment fits the item type, so a blaze
		// rod, which is not a digging tool, can still carry it.
		gun5.addUnsafeEnchantment(Enchantment.DIG_SPEED, 1);
		
		// This check comes before the player check, so the console can also run uminfo.
		if(cmd.getName().equalsIgnoreCase("uminfo")) {
			sender.sendMessage(ChatColor.DARK_PURPLE + "Not" + ChatColor.GRAY + ">> " + ChatColor.WHITE + "Registered");
			return true;
		}
		if(p == null) {
			return false;
		}
		// A command needs both its permission and a matching name. A player lacking the permission
		// falls through the remaining checks to the final false.
		if(p.hasPermission("tomsguns.snow") && cmd.getName().equalsIgnoreCase("snowgun")) {
			p.sendMessage(ChatColor.DARK_RED + "Waffe erhalten");
			p.getInventory().addItem(gun);
			return true;
		}
		if(p.hasPermission("tomsguns.arrow") && cmd.getName().equalsIgnoreCase("arrowgun")) {
			p.sendMessage(ChatColor.DARK_RED + "Waffe erhalten");
			p.getInventory().addItem(gun2);
			return true;
		}
		if(p.hasPermission("tomsguns.fire") && cmd.getName().equalsIgnoreCase("firegun")) {
			p.sendMessage(ChatColor.RED + "Firegun Equipped");
			p.getInventory().addItem(gun3);
			return true;
		}
		if(p.hasPermission("tomsguns.tnt")) {
			
			if(cmd.getName().equalsIgnoreCase("tntgun")) {
				p.sendMessage(ChatColor.DARK_RED + "Waffe erhalten");
				p.getInventory().addItem(gun4);
				return true;
			}
		}
		if(p.hasPermission("tomsguns.portal")) {
			if(cmd.getName().equalsIgnoreCase("portalgun")) {
				p.sendMessage(ChatColor.DARK_GREEN + "PortalGun Equipped");
				p.getInventory().addItem(gun5);
				return true;
			}
		}
		
		return false;
	}
	
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player p = event.getPlayer();
		if(event.getPlayer().hasPermission("tomsguns.snow")) {
			//Schneeball
			if(event.getAction().equals(Action.RIGHT_CLICK_AIR) && event.getPlayer().getItemInHand().getItemMeta().hasLore()&& event.getPlayer().getItemInHand().getType().equals(Material.IRON_HOE)) {
				// Only the held item's material and whether it has any lore decide the shot. An
				// iron hoe with any lore at all fires.
				Snowball snowball = event.getPlayer().throwSnowball();
				// The default throw velocity is scaled five times; its direction stays the same.
				snowball.setVelocity(snowball.getVelocity().multiply(5));
				p.playSound(p.getLocation(), Sound.FIREWORK_BLAST, 3.0F, 1.7F);
			}
			//Schneeball2
			if(event.getPlayer().hasPermission("tomsguns.snow")) {
				// The block-click branch repeats the air-click shot without the sound, and it
				// checks hasItemMeta first.
				if(event.getAction().equals(Action.RIGHT_CLICK_BLOCK) && event.getPlayer().getItemInHand().hasItemMeta() && event.getPlayer().getItemInHand().getItemMeta().hasLore() && event.getPlayer().getItemInHand().getType().equals(Material.IRON_HOE)) {
					Snowball snowball = event.getPlayer().throwSnowball();
					snowball.setVelocity(snowball.getVelocity().multiply(5));
				}
			}
		}
				//Pfeil
				if(event.getPlayer().hasPermission("tomsguns.arrow")) {
					if(event.getAction().equals(Action.RIGHT_CLICK_AIR) && event.getPlayer().getItemInHand().getItemMeta().hasLore()&& event.getPlayer().getItemInHand().getType().equals(Material.DIAMOND_HOE)) {
						Arrow arrow = event.getPlayer().shootArrow();
						// The arrow keeps the player's aim and flies at three times the default
						// speed.
						arrow.setVelocity(arrow.getVelocity().multiply(3));
						p.playSound(p.getLocation(), Sound.EXPLODE, 3.0F, 1.7F);
					}
				}
				//Fireball
				if(event.getPlayer().hasPermission("tomsguns.fire")) {
					if(event.getAction().equals(Action.RIGHT_CLICK_AIR) && event.getPlayer().getItemInHand().getType().equals(Material.GOLD_HOE) && event.getPlayer().getItemInHand().getItemMeta().hasLore()) {
						// SmallFireball is a subtype of Fireball, so it fits the Fireball
						// variable. A yield of zero gives the impact no explosion power, while the
						// incendiary flag still lets it set fire.
						final Fireball f = p.launchProjectile(SmallFireball.class);
						f.setIsIncendiary(true);
						f.setVelocity(f.getVelocity().multiply(3));
						f.setYield(0.0f);
						p.playSound(p.getLocation(), Sound.FIRE_IGNITE, 3.0F, 1.7F);
					}
				}
				//TNT
				if(event.getPlayer().hasPermission("tomsguns.tnt")) {
					if(event.getAction().equals(Action.RIGHT_CLICK_AIR) && event.getPlayer().getItemInHand().getType().equals(Material.IRON_PICKAXE) && event.getPlayer().getItemInHand().getItemMeta().hasLore()) {
						// The TNT spawns at the player's feet with the default fuse. The look
						// direction is a unit vector, so multiply(2) gives a launch speed of 2
						// blocks per tick.
						final TNTPrimed tnt = p.getWorld().spawn(p.getLocation(), TNTPrimed.class);
						tnt.setVelocity(p.getLocation().getDirection().multiply(2));
						p.playSound(p.getLocation(), Sound.FIREWORK_LAUNCH, 3.0F, 1.0F);
					}
				}
				if(event.getPlayer().hasPermission("tomsguns.portal")) {
					if(event.getAction().equals(Action.RIGHT_CLICK_AIR) && event.getPlayer().getItemInHand().getType().equals(Material.BLAZE_ROD) && event.getPlayer().getItemInHand().getItemMeta().hasLore()) {
						
						// The default launch velocity is replaced with five times the look
						// direction. The landing itself is handled in onPlayerTeleport.
						EnderPearl pearl = p.launchProjectile(EnderPearl.class);
						pearl.setVelocity(p.getLocation().getDirection().multiply(5));
					}
				}
	}
	
	@EventHandler
	public void onPlayerTeleport(PlayerTeleportEvent event) {
		Player p = event.getPlayer();
				// Replace the pearl teleport with a plain one so the landing deals no damage
				if(event.getPlayer().getItemInHand().getType().equals(Material.BLAZE_ROD))
					if(event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
						// The item in hand is checked when the pearl lands, not when it is thrown.
						// A player who switched away from the blaze rod takes the normal pearl
						// teleport. Player.teleport(Location) uses the PLUGIN cause, so the new
						// teleport does not re-enter this ENDER_PEARL branch.
						event.setCancelled(true);
						// This gives the player one tick of damage immunity around the new
						// teleport to the same destination.
						p.setNoDamageTicks(1);
						p.teleport(event.getTo());	
					}		
	}
}
