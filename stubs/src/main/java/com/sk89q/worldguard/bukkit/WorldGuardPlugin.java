// Stand-in for the WorldGuard API type com.sk89q.worldguard.bukkit.WorldGuardPlugin (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The WorldGuard plug-in; the last one created is inst(). */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player.getUniqueId(), player.getName());
    }
}
