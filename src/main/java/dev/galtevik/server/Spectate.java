/*
 * Puts an admin into spectator mode with the camera on a target player and, every ten ticks, sends
 * that admin a JSON snapshot of the target through plugin.send. start stores the admin's earlier
 * game mode and location in a session keyed by the admin's UUID. It attaches the camera a few
 * ticks later and creates the single repeating task if none is running. tick streams snapshots and
 * ends any session whose target is gone, whose admin left spectator mode, or whose admin left the
 * camera after a grace period; it cancels the task once no sessions remain. stop restores the
 * saved mode and location, and onQuit and stopAll both go through it.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Obserwowanie gracza: admin przechodzi w tryb SPECTATOR z kamerą na celu,
 * a co pół sekundy dostaje stan celu (zdrowie, pozycja, hotbar). Po zakończeniu
 * wraca do poprzedniego trybu gry i miejsca.
 */
final class Spectate implements Listener {
    /**
     * The game mode and location are what stop restores; startedAt is epoch milliseconds and is
     * used only for the camera grace period in tick.
     */
    private record Session(UUID target, GameMode gameMode, Location location, long startedAt) {
    }

    private final GalteVikPlugin plugin;
    /**
     * Keyed by admin UUID, so each admin has at most one session. The concurrent map lets tick and
     * stopAll remove entries while iterating.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Null whenever no session is running; start creates it and tick cancels it and clears it.
     */
    private BukkitTask task;

    Spectate(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fails only when the admin targets themselves; any other call replaces the admin's current
     * session.
     */
    Moderation.Result start(Player admin, Player target) {
        if (admin.equals(target)) {
            return new Moderation.Result(false, "Nie możesz obserwować samego siebie");
        }
        // When switching targets mid-session, the first session's mode and location carry over.
        // Example: an admin in survival at spawn watches A, then B; the B session still returns
        // them to survival at spawn.
        Session old = sessions.get(admin.getUniqueId());
        Session session = new Session(target.getUniqueId(),
                old != null ? old.gameMode() : admin.getGameMode(),
                old != null ? old.location() : admin.getLocation().clone(),
                System.currentTimeMillis());
        sessions.put(admin.getUniqueId(), session);
        admin.setGameMode(GameMode.SPECTATOR);
        // Cel w innym świecie albo dalej niż 64 bloki - najpierw teleport do niego.
        if (!admin.getWorld().equals(target.getWorld())
                || admin.getLocation().distanceSquared(target.getLocation()) > 64 * 64) {
            // Squared distances avoid a square root: 70 blocks gives 4900, which exceeds 4096, so
            // the admin is moved first.
            admin.teleport(target.getLocation());
        }
        // Both players are re-checked because either may quit during the five-tick delay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (admin.isOnline() && target.isOnline()) {
                admin.setSpectatorTarget(target);
            }
        }, 5L);
        // One timer is shared by all sessions: a 10-tick initial delay and a 10-tick period, which
        // is half a second at 20 ticks per second.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
        }
        plugin.getLogger().info(admin.getName() + " obserwuje " + target.getName());
        return new Moderation.Result(true, "Obserwujesz " + target.getName() + " - Shift kończy");
    }

    /**
     * Does nothing without a session, so a second call, for example from onQuit after tick already
     * stopped it, is a no-op. An offline admin's session is dropped without restoring anything.
     */
    void stop(Player admin) {
        Session s = sessions.remove(admin.getUniqueId());
        if (s == null) {
            return;
        }
        if (admin.isOnline()) {
            admin.setSpectatorTarget(null);
            admin.teleport(s.location());
            admin.setGameMode(s.gameMode());
            // active=false tells the receiver that the spectate view has ended.
            JsonObject end = new JsonObject();
            end.addProperty("t", "spectate");
            end.addProperty("active", false);
            plugin.send(admin, end);
        }
    }

    private void tick() {
        for (Map.Entry<UUID, Session> e : sessions.entrySet()) {
            Player admin = Bukkit.getPlayer(e.getKey());
            Player target = Bukkit.getPlayer(e.getValue().target());
            // The admin is no longer online, so there is no player to restore and the entry is
            // just dropped.
            if (admin == null) {
                sessions.remove(e.getKey());
                continue;
            }
            // Przez pierwsze 1,5 s brak celu kamery jest tolerowany (setSpectatorTarget
            // działa z opóźnieniem); potem brak celu oznacza, że admin wyszedł z kamery.
            boolean settled = System.currentTimeMillis() - e.getValue().startedAt() > 1500L;
            if (target == null || admin.getGameMode() != GameMode.SPECTATOR
                    || (settled && admin.getSpectatorTarget() == null)) {
                // stop removes the entry currently being iterated, which the concurrent map
                // allows.
                stop(admin); // cel wyszedł, zmieniono tryb gry albo admin opuścił kamerę
                continue;
            }
            plugin.send(admin, info(target));
        }
        // Stops the idle timer; the next start creates a new one.
        if (sessions.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Looks the attribute up by its plain key, then by the "generic."-prefixed key. Returns null
     * if neither is registered or the player has no instance of it.
     */
    private static AttributeInstance attribute(Player t, String key) {
        Attribute a = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(key));
        if (a == null) {
            a = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + key)); // starsze nazwy z prefiksem generic.
        }
        return a == null ? null : t.getAttribute(a);
    }

    private JsonObject info(Player t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "spectate");
        o.addProperty("active", true);
        o.addProperty("name", t.getName());
        o.addProperty("uuid", t.getUniqueId().toString());
        // Rounds to one decimal: 17.46 becomes 174.6, rounds to 175, then 17.5.
        o.addProperty("health", Math.round(t.getHealth() * 10) / 10.0);
        AttributeInstance max = attribute(t, "max_health");
        // Falls back to the vanilla default of 20 when no max-health attribute is found.
        o.addProperty("maxHealth", max != null ? max.getValue() : 20.0);
        o.addProperty("food", t.getFoodLevel());
        AttributeInstance armor = attribute(t, "armor");
        // Armor is truncated to an int and is 0 when the attribute is missing.
        o.addProperty("armor", armor != null ? (int) armor.getValue() : 0);
        o.addProperty("level", t.getLevel());
        o.addProperty("ping", t.getPing());
        o.addProperty("gamemode", t.getGameMode().name().toLowerCase(Locale.ROOT));
        o.addProperty("world", t.getWorld().getName());
        // Block coordinates, not exact positions.
        o.addProperty("x", t.getLocation().getBlockX());
        o.addProperty("y", t.getLocation().getBlockY());
        o.addProperty("z", t.getLocation().getBlockZ());
        o.addProperty("selected", t.getInventory().getHeldItemSlot());
        JsonArray hotbar = new JsonArray();
        // Slots 0–8 of the player inventory are the hotbar.
        for (int i = 0; i < 9; i++) {
            hotbar.add(item(t.getInventory().getItem(i)));
        }
        o.add("hotbar", hotbar);
        o.add("offhand", item(t.getInventory().getItemInOffHand()));
        return o;
    }

    /**
     * Null or air stacks yield an empty object, so array positions still line up with slots;
     * otherwise it holds the namespaced item id and the count.
     */
    private static JsonObject item(ItemStack stack) {
        JsonObject o = new JsonObject();
        if (stack != null && !stack.getType().isAir()) {
            o.addProperty("id", stack.getType().getKey().toString());
            o.addProperty("count", stack.getAmount());
        }
        return o;
    }

    /**
     * Handles only quitting admins; a quitting target is detected by tick when Bukkit.getPlayer
     * returns null.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        if (sessions.containsKey(p.getUniqueId())) {
            stop(p);
        }
    }

    /**
     * Admins already offline keep their entries here; tick drops them if it is still running.
     */
    void stopAll() {
        for (UUID id : sessions.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                stop(p);
            }
        }
    }
}
