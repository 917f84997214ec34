// Stand-in for the Paper API type io.papermc.paper.threadedregions.scheduler.ScheduledTask (GalteVik's stand-in server, not Paper).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    void cancel();

    boolean isCancelled();
}
