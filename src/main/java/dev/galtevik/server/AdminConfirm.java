/*
 * Holds administrative accounts in a locked state from join until the GalteVik network answers a
 * confirmation request tied to a random id for that join. onJoin locks the player and sends the
 * first request a second later, and a 30-second timer resends it for every locked player who is
 * online. result() finds the player by id on the main thread and then unlocks, kicks or only
 * prompts. While the lock lasts, onCommand cancels every command except private messaging. The
 * locked map is the shared state and is cleared on unlock, denial or quit. Without a connected
 * network, joins are never locked.
 */
package dev.galtevik.server;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Logowanie potwierdzane w launcherze: kazde wejscie na serwer konta
 * administracyjnego (op / staff / panel / admin konsoli) blokuje uprawnienia
 * do czasu potwierdzenia. W trakcie blokady mozna tylko pisac prywatnie;
 * reszta komend nie dziala.
 *
 * Bez GalteVik Network potwierdzenie jest niemozliwe, wiec logowanie
 * jest wpuszczane normalnie.
 */
final class AdminConfirm implements Listener {

    // jedyne komendy dostepne w trakcie blokady: pisanie prywatne
    private static final Set<String> ALLOWED_COMMANDS =
            Set.of("msg", "tell", "w", "r", "reply", "m", "whisper");

    private final GalteVikPlugin plugin;
    /**
     * A key present here is what locked() reports; the value is the request id that must come back
     * unchanged in result() to match the player.
     */
    private final Map<UUID, String> locked = new ConcurrentHashMap<>();   // gracz -> id prosby

    AdminConfirm(GalteVikPlugin plugin) {
        this.plugin = plugin;
        // ponawiaj prosby co 30 s
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (UUID id : locked.keySet()) {
                Player p = Bukkit.getPlayer(id);
                // request() may call unlock(), which removes entries while this loop runs;
                // iteration over a ConcurrentHashMap key set tolerates that without a
                // ConcurrentModificationException.
                if (p != null) request(p);
            }
        }, 600L, 600L);
    }

    private boolean enabled() {
        // Defaults to false, so nothing is locked unless the config turns it on.
        return plugin.getConfig().getBoolean("admin-confirm.enabled", false);
    }

    /** Czy gracz ma dostep zablokowany, bo nie potwierdzil logowania? */
    boolean locked(UUID id) {
        return locked.containsKey(id);
    }

    /**
     * Any one of these four checks is enough to require confirmation.
     */
    private boolean needsConfirm(Player p) {
        // Op alone is enough, so ops are gated even without any galtevik permission.
        return p.isOp() || p.hasPermission("galtevik.admin.panel")
                || p.hasPermission("galtevik.staff") || p.hasPermission("galtevik.admin.console");
    }

    /**
     * LOWEST priority runs before other join listeners, so the lock already exists when they see
     * the player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!enabled() || !needsConfirm(p)) return;
        NetworkLink network = plugin.network();
        // With no network object or no connection, the player is let in unlocked and only a
        // warning is logged.
        if (network == null || !network.connected()) {
            // nie da sie potwierdzic - nie blokuj administracji
            plugin.getLogger().warning(
                    "Potwierdzenie logowania: GalteVik Network niedostępny - "
                    + p.getName() + " wchodzi bez potwierdzenia");
            return;
        }
        // blokada od razu, prosba z opoznieniem 1 s
        locked.put(p.getUniqueId(), UUID.randomUUID().toString());
        p.sendMessage(Component.text(
                "Potwierdź logowanie w launcherze GalteVik (okno \u201eCzy to Ty?\u201d)."
                        + " Do tego czasu uprawnienia administracji są wyłączone.",
                NamedTextColor.GOLD));
        // 20 ticks is 1 s; the player may have quit or been unlocked in that second, hence the
        // recheck.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && locked(p.getUniqueId())) request(p);
        }, 20L);
    }

    /**
     * Returns silently when the player holds no lock. If the network has dropped, it unlocks
     * instead, so no one stays locked without a way to confirm.
     */
    private void request(Player p) {
        String id = locked.get(p.getUniqueId());
        NetworkLink network = plugin.network();
        if (id == null || network == null) return;
        if (!network.connected()) {
            // siec padla w trakcie - nie blokuj administracji
            unlock(p, "GalteVik Network niedostępny - wpuszczono bez potwierdzenia");
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "login_confirm");
        msg.addProperty("id", id);
        msg.addProperty("name", p.getName());
        msg.addProperty("uuid", p.getUniqueId().toString());
        // Sends the message type login_confirm with the id, name and UUID that the answer is
        // matched against.
        network.sendServer(msg);
    }

    /** Wynik od sieci GalteVik - obslugiwany w watku glownym. */
    void result(String id, String status) {
        // Runs on the main thread because it touches Bukkit players and kicks; the id and status
        // come from the caller as they are.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Map.Entry<UUID, String> entry : locked.entrySet()) {
                if (!entry.getValue().equals(id)) continue;
                Player p = Bukkit.getPlayer(entry.getKey());
                // An offline player leaves the entry in place, and onQuit is what clears it.
                if (p == null) return;
                // Only "ok" and "denied" end the lock. Any other status just shows the action-bar
                // hint and keeps the lock, and the 30 s timer asks again.
                switch (status) {
                    case "ok" -> {
                        unlock(p, "Logowanie potwierdzone w launcherze");
                        plugin.audit().record(p.getName(), "LOGIN_CONFIRM", p.getName(),
                                "potwierdzone w launcherze", "game");
                    }
                    case "denied" -> {
                        // Removed directly rather than through unlock(), so the player gets no
                        // green message or permission refresh just before the kick.
                        locked.remove(p.getUniqueId());
                        plugin.audit().record(p.getName(), "LOGIN_DENIED", p.getName(),
                                "odrzucone w launcherze - konto wyrzucone", "game");
                        Component alert = Component.text("[GalteVik] Logowanie "
                                + p.getName() + " zostało odrzucone w launcherze - konto wyrzucone z serwera.",
                                NamedTextColor.RED);
                        for (Player admin : Bukkit.getOnlinePlayers()) {
                            // The denied player is excluded; everyone else who passes plugin.has
                            // for the panel permission gets the alert.
                            if (admin != p && plugin.has(admin, "galtevik.admin.panel")) {
                                admin.sendMessage(alert);
                            }
                        }
                        plugin.getLogger().warning("Logowanie " + p.getName()
                                + " odrzucone w launcherze - wyrzucono");
                        p.kick(Component.text("Logowanie odrzucone w launcherze GalteVik.\n"
                                + "Jeśli to Ty - zmień hasło do konta Microsoft.", NamedTextColor.RED));
                    }
                    default -> p.sendActionBar(Component.text(
                            "Włącz launcher GalteVik (to samo konto Microsoft), żeby potwierdzić logowanie",
                            NamedTextColor.GOLD));
                }
                return;
            }
        });
    }

    private void unlock(Player p, String message) {
        // The early return stops a second "ok", or a network drop after an unlock, from messaging
        // or refreshing permissions twice.
        if (locked.remove(p.getUniqueId()) == null) return;
        p.sendMessage(Component.text(message + " - uprawnienia administracji są aktywne.",
                NamedTextColor.GREEN));
        plugin.refreshPermissions(p);
    }

    /**
     * Runs first among command listeners and skips commands that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!locked(e.getPlayer().getUniqueId())) return;
        // substring(1) drops the leading slash; "/Minecraft:Tell Bob hi" becomes "minecraft:tell",
        // and the namespace cut below leaves "tell", which is allowed.
        String cmd = e.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = cmd.indexOf(':');            // admin:, minecraft:, paper: - odetnij namespace
        if (colon >= 0) cmd = cmd.substring(colon + 1);
        if (ALLOWED_COMMANDS.contains(cmd)) return;
        // Every other command, including one with an empty name, is cancelled while the lock
        // lasts.
        e.setCancelled(true);
        e.getPlayer().sendMessage(Component.text(
                "Najpierw potwierdź logowanie w launcherze GalteVik.", NamedTextColor.GOLD));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // A player who rejoins goes through onJoin again and gets a new lock and id.
        locked.remove(e.getPlayer().getUniqueId());
    }
}
