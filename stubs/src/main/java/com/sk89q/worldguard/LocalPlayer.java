// Stand-in for the WorldGuard API type com.sk89q.worldguard.LocalPlayer (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard;

import java.util.UUID;

/** WorldGuard's view of a player, known by UUID and name. */
public class LocalPlayer {
    private final UUID uuid;
    private final String name;

    public LocalPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
