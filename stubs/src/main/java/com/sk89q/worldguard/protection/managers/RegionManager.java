// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.managers.RegionManager (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** One world's regions by lower-case id, kept in memory (saveChanges stores nothing). */
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean hasRegion(String id) {
        return regions.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /** Adds the region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The removed regions (empty if there was none). */
    public Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    /** The regions containing the position. */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        return new ApplicableRegionSet(regions.values().stream()
                .filter(r -> r.contains(position))
                .collect(Collectors.toSet()));
    }

    /** The regions whose bounding boxes overlap the given region's. */
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion area) {
        BlockVector3 a1 = area.getMinimumPoint(), a2 = area.getMaximumPoint();
        return new ApplicableRegionSet(regions.values().stream()
                .filter(r -> {
                    BlockVector3 b1 = r.getMinimumPoint(), b2 = r.getMaximumPoint();
                    return b1.x() <= a2.x() && a1.x() <= b2.x() && b1.y() <= a2.y() && a1.y() <= b2.y()
                            && b1.z() <= a2.z() && a1.z() <= b2.z();
                })
                .collect(Collectors.toSet()));
    }

    public void saveChanges() {}
}
