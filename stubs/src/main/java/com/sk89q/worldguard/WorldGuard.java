// Stand-in for the WorldGuard API type com.sk89q.worldguard.WorldGuard (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

/** The WorldGuard singleton: the platform (with the region container) and the flag registry. */
public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();
    private final FlagRegistry flagRegistry = new FlagRegistry();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public WorldGuardPlatform getPlatform() { return platform; }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }
}
