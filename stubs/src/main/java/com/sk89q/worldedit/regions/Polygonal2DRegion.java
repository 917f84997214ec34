// Stand-in for the WorldEdit API type com.sk89q.worldedit.regions.Polygonal2DRegion (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.List;

/** An outline of (x, z) points extruded between two heights. */
public class Polygonal2DRegion implements Region {
    private final World world;
    private final List<BlockVector2> points;
    private final int minY;
    private final int maxY;

    public Polygonal2DRegion(World world, List<BlockVector2> points, int minY, int maxY) {
        this.world = world;
        this.points = List.copyOf(points);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    public List<BlockVector2> getPoints() {
        return points;
    }

    public int getMinimumY() {
        return minY;
    }

    public int getMaximumY() {
        return maxY;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        int x = points.stream().mapToInt(BlockVector2::x).min().orElse(0);
        int z = points.stream().mapToInt(BlockVector2::z).min().orElse(0);
        return BlockVector3.at(x, minY, z);
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        int x = points.stream().mapToInt(BlockVector2::x).max().orElse(0);
        int z = points.stream().mapToInt(BlockVector2::z).max().orElse(0);
        return BlockVector3.at(x, maxY, z);
    }

    @Override
    public World getWorld() {
        return world;
    }
}
