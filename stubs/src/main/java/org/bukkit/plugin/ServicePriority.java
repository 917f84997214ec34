// Stand-in for the Paper API type org.bukkit.plugin.ServicePriority (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
