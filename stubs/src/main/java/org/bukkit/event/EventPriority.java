// Stand-in for the Paper API type org.bukkit.event.EventPriority (GalteVik's stand-in server, not Paper).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
