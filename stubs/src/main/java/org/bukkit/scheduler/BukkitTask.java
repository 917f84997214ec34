// Stand-in for the Paper API type org.bukkit.scheduler.BukkitTask (GalteVik's stand-in server, not Paper).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
