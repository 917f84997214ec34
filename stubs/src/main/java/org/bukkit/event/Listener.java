// Stand-in for the Paper API type org.bukkit.event.Listener (GalteVik's stand-in server, not Paper).
package org.bukkit.event;

public interface Listener {
}
