// Stand-in for the WorldEdit API type com.sk89q.worldedit.bukkit.BukkitAdapter (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;

/** Converts the server's worlds, players and locations to WorldEdit's. */
public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) {
        return new World(world.getName());
    }

    public static Player adapt(org.bukkit.entity.Player player) {
        return new Player(player.getUniqueId());
    }

    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
