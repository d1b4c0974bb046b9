#!/bin/sh
# Builds the plug-in and starts CraftBukkit 1.8.8 with it in server/; starting it agrees to Minecraft's EULA.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins && cp target/TomsGuns.jar server/plugins/
cd server && echo eula=true > eula.txt
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline --online-mode false "$@"
