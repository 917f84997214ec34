// Stand-in for the WorldEdit API type com.sk89q.worldedit.entity.Player (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.entity;

import java.util.UUID;

/** WorldEdit's view of a player, known by UUID. */
public class Player {
    private final UUID uuid;

    public Player(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }
}
