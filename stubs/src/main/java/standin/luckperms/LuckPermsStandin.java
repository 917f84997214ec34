// Stand-in for the LuckPerms plug-in (GalteVik's stand-in server, not LuckPerms): the plug-in, behind the real LuckPerms API.
package standin.luckperms;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Extension;
import standin.StandinServer;

/**
 * "LuckPerms" for {@code StandinServer.start(dir, "LuckPerms")} and {@code stubs/run.sh LuckPerms}. On enable it
 * registers its LuckPerms object with LuckPermsProvider (as the real plug-in does) and reads its starting groups,
 * tracks and users from plugins/LuckPerms/standin.yml (see {@link Lp#seed}). A user is loaded at login, and the joined
 * player's permission checks go through the user's permission data, as LuckPerms' injected permissible does.
 */
public final class LuckPermsStandin extends JavaPlugin implements Extension, Listener {
    private Lp lp;

    @Override
    public void register(StandinServer server) {
        server.standinPlugin(new PluginMeta("LuckPerms", LuckPermsStandin.class.getName(), "5.4", List.of(), Map.of()),
                LuckPermsStandin::new);
    }

    @Override
    public void onEnable() {
        lp = new Lp();
        provider("register", lp.api);
        try {
            lp.seed(getDataFolder().toPath().resolve("standin.yml"));
        } catch (IOException e) {
            getLogger().severe("Cannot read standin.yml: " + e);
        }
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Groups " + lp.groups.keySet() + ", tracks " + lp.tracks.keySet() + ", users " + lp.users.size());
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    /** LuckPermsProvider.register/unregister are package-private: the real plug-in reaches them the same way. */
    private static void provider(String method, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(method,
                    args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void login(AsyncPlayerPreLoginEvent e) {
        lp.user(e.getUniqueId(), e.getName());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void join(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Holder user = lp.user(p.getUniqueId(), p.getName());
        p.injectPermissions(() -> user.permissions(user.ctx()));
    }
}
