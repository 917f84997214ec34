// Stand-in for the CoreProtect API type net.coreprotect.CoreProtect (GalteVik's stand-in server, not CoreProtect).
package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

/** The CoreProtect plug-in; its API keeps the block log in memory. */
public class CoreProtect extends JavaPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() {
        return api;
    }
}
