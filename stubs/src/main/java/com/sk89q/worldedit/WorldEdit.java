// Stand-in for the WorldEdit API type com.sk89q.worldedit.WorldEdit (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit;

import com.sk89q.worldedit.session.SessionManager;

/** The WorldEdit singleton: holds the players' sessions. */
public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final SessionManager sessions = new SessionManager();

    private WorldEdit() {}

    public static WorldEdit getInstance() { return INSTANCE; }

    public SessionManager getSessionManager() { return sessions; }
}
