// Stand-in for the WorldEdit API type com.sk89q.worldedit.session.SessionManager (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.entity.Player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The sessions by player UUID; get makes one on first use. */
public class SessionManager {
    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession get(Player owner) {
        return sessions.computeIfAbsent(owner.getUniqueId(), id -> new LocalSession());
    }

    public void clear() {
        sessions.clear();
    }
}
