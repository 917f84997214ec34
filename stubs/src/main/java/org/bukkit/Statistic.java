// Stand-in for the Paper API type org.bukkit.Statistic (GalteVik's stand-in server, not Paper).
package org.bukkit;

public enum Statistic {
    /** Ticks played (the name is Mojang's). */
    PLAY_ONE_MINUTE
}
