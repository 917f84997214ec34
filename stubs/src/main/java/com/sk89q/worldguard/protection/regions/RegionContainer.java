// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.regions.RegionContainer (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One region manager per world (by world name), made on first use from FOLDER/worlds/WORLD/regions.yml
 * (in memory only until the WorldGuard plug-in gives its folder).
 */
public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();
    private Path folder;

    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), name -> new RegionManager(
                folder == null ? null : folder.resolve("worlds").resolve(name).resolve("regions.yml")));
    }

    /** Stand-in: the WorldGuard plug-in starts over from the files in its data folder. */
    public void load(Path folder) {
        this.folder = folder;
        managers.clear();
    }
}
