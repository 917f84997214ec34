// Stand-in for the WorldGuard API type com.sk89q.worldguard.bukkit.WorldGuardPlugin (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The WorldGuard plug-in; the last one created is inst(). Its regions are kept in its data folder. */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    @Override
    public void onEnable() {
        WorldGuard.getInstance().getPlatform().getRegionContainer().load(getDataFolder().toPath());
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player.getUniqueId(), player.getName());
    }
}
