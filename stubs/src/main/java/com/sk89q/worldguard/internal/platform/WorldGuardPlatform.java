// Stand-in for the WorldGuard API type com.sk89q.worldguard.internal.platform.WorldGuardPlatform (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The server side of WorldGuard: here only the region container. */
public class WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer();

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
