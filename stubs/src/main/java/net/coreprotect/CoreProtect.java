// Stand-in for the CoreProtect API type net.coreprotect.CoreProtect (GalteVik's stand-in server, not CoreProtect).
package net.coreprotect;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The CoreProtect plug-in; its API keeps the block log in memory, and its listener fills it. */
public class CoreProtect extends JavaPlugin implements Listener {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** Logs a break that went through (before the server turns the block to air). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onBreak(BlockBreakEvent e) {
        api.log(e.getPlayer().getName(), e.getBlock(), 0);
    }
}
