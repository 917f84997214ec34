// Stand-in for the WorldEdit API type com.sk89q.worldedit.bukkit.WorldEditPlugin (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;

import org.bukkit.plugin.java.JavaPlugin;

/** The WorldEdit plug-in: starts with no sessions (selections come from the console's select line). */
public class WorldEditPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        WorldEdit.getInstance().getSessionManager().clear();
    }
}
