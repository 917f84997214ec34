// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.ApplicableRegionSet (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Set;

/** The regions that a query found. */
public class ApplicableRegionSet {
    private final Set<ProtectedRegion> regions;

    public ApplicableRegionSet(Set<ProtectedRegion> regions) {
        this.regions = Set.copyOf(regions);
    }

    public Set<ProtectedRegion> getRegions() {
        return regions;
    }
}
