// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

/** An outline of (x, z) points between two heights; edges and corners count as inside. */
public class ProtectedPolygonalRegion extends ProtectedRegion {
    private final List<BlockVector2> points;

    public ProtectedPolygonalRegion(String id, List<BlockVector2> points, int minY, int maxY) {
        super(id,
                BlockVector3.at(points.stream().mapToInt(BlockVector2::x).min().orElse(0), Math.min(minY, maxY),
                        points.stream().mapToInt(BlockVector2::z).min().orElse(0)),
                BlockVector3.at(points.stream().mapToInt(BlockVector2::x).max().orElse(0), Math.max(minY, maxY),
                        points.stream().mapToInt(BlockVector2::z).max().orElse(0)));
        this.points = List.copyOf(points);
    }

    @Override
    public List<BlockVector2> getPoints() {
        return points;
    }

    /** Even-odd crossing test on the outline, with points on an edge inside. */
    @Override
    public boolean contains(BlockVector3 pt) {
        if (points.size() < 3 || pt.y() < min.y() || pt.y() > max.y()) return false;
        int x = pt.x(), z = pt.z();
        boolean inside = false;
        BlockVector2 prev = points.get(points.size() - 1);
        for (BlockVector2 cur : points) {
            if (cur.x() == x && cur.z() == z) return true;
            BlockVector2 a = cur.x() > prev.x() ? prev : cur;
            BlockVector2 b = cur.x() > prev.x() ? cur : prev;
            if (a.x() <= x && x <= b.x()) {
                long cross = (long) (z - a.z()) * (b.x() - a.x()) - (long) (b.z() - a.z()) * (x - a.x());
                if (cross == 0) {
                    if ((a.z() <= z) == (z <= b.z())) return true;
                } else if (cross < 0 && a.x() != x) {
                    inside = !inside;
                }
            }
            prev = cur;
        }
        return inside;
    }
}
