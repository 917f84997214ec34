// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

/** A box region between two corners (inclusive). */
public class ProtectedCuboidRegion extends ProtectedRegion {
    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id,
                BlockVector3.at(Math.min(pt1.x(), pt2.x()), Math.min(pt1.y(), pt2.y()), Math.min(pt1.z(), pt2.z())),
                BlockVector3.at(Math.max(pt1.x(), pt2.x()), Math.max(pt1.y(), pt2.y()), Math.max(pt1.z(), pt2.z())));
    }

    @Override
    public List<BlockVector2> getPoints() {
        return List.of(BlockVector2.at(min.x(), min.z()), BlockVector2.at(max.x(), min.z()),
                BlockVector2.at(max.x(), max.z()), BlockVector2.at(min.x(), max.z()));
    }

    @Override
    public boolean contains(BlockVector3 pt) {
        return pt.x() >= min.x() && pt.x() <= max.x() && pt.y() >= min.y() && pt.y() <= max.y()
                && pt.z() >= min.z() && pt.z() <= max.z();
    }
}
