// Stand-in for the Paper API type org.bukkit.GameMode (GalteVik's stand-in server, not Paper).
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
