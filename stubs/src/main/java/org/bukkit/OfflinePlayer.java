// Stand-in for the Paper API type org.bukkit.OfflinePlayer (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player the server knows by id; an online Player is one too. */
public interface OfflinePlayer {
    /** Null for an id the server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOp();

    void setOp(boolean op);

    boolean isOnline();

    Player getPlayer();

    long getFirstPlayed();

    boolean hasPlayedBefore();
}
