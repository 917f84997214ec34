// Stand-in for the Paper API type org.bukkit.event.Cancellable (GalteVik's stand-in server, not Paper).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
