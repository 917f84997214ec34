/*
 * Bridges launcher requests to the CoreProtect API. create returns an instance only when a usable
 * API is found. lookup reports the latest recorded changes to one block, and rollback undoes a
 * player's recent edits. Each API call runs in a Bukkit async task, and its result is delivered
 * back through runTask, where messaging, logging and audit happen.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * CoreProtect z launchera: inspekcja bloku (lookup) i rollback zmian
 * gracza z ostatnich N sekund. Wywołania API idą na wątku
 * asynchronicznym pluginu, odpowiedzi wracają na wątek główny.
 */
final class CoreProtectHook {

    /**
     * At most six entries are sent per block lookup; further rows are ignored.
     */
    private static final int LOOKUP_ENTRIES = 6;
    /**
     * Lookup window in seconds: 30 × 86,400 = 2,592,000, which is 30 days.
     */
    private static final int LOOKUP_SECONDS = 30 * 86_400;

    private final GalteVikPlugin plugin;
    private final CoreProtectAPI api;

    private CoreProtectHook(GalteVikPlugin plugin, CoreProtectAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /** Zwraca hook tylko gdy CoreProtect jest włączony i zgłasza API >= 10. */
    static @Nullable CoreProtectHook create(GalteVikPlugin plugin) {
        try {
            // The instanceof check also fails, and null is returned, when CoreProtect is absent or
            // is another plugin under that name.
            if (!(Bukkit.getPluginManager().getPlugin("CoreProtect") instanceof CoreProtect cp)) return null;
            CoreProtectAPI api = cp.getAPI();
            // A disabled API or any APIVersion below 10 also returns null.
            if (api == null || !api.isEnabled() || api.APIVersion() < 10) return null;
            return new CoreProtectHook(plugin, api);
        } catch (LinkageError | RuntimeException e) {
            plugin.getLogger().warning("CoreProtect niedostępny: " + e);
            return null;
        }
    }

    private void async(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    private void sync(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Lookup bloku na XYZ — tylko w załadowanym chunku. */
    void lookup(Player viewer, String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        // Chunk coordinates are block coordinates shifted right by 4, so x=-17 gives chunk -2. An
        // unknown world or an unloaded chunk gets no reply, and the chunk is not loaded on demand.
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) return;
        // The block is resolved on the calling thread before the task starts; only the API lookup
        // runs asynchronously.
        Block block = world.getBlockAt(x, y, z);
        async(() -> {
            List<String[]> rows;
            try {
                rows = api.blockLookup(block, LOOKUP_SECONDS);
            } catch (RuntimeException e) {
                return; // błąd API — bez odpowiedzi
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("t", "co_block");
            msg.addProperty("world", worldName);
            msg.addProperty("x", x);
            msg.addProperty("y", y);
            msg.addProperty("z", z);
            JsonArray arr = new JsonArray();
            // now is in seconds. A timestamp above 100,000,000,000 is treated as ms and divided by
            // 1000, so ago is seconds since the change, clamped to 0.
            long now = System.currentTimeMillis() / 1000;
            if (rows != null) {
                for (String[] row : rows) {
                    // Stops once LOOKUP_ENTRIES rows are collected, in the order the API returned
                    // them.
                    if (arr.size() >= LOOKUP_ENTRIES) break;
                    CoreProtectAPI.ParseResult r = api.parseResult(row);
                    JsonObject o = new JsonObject();
                    o.addProperty("player", r.getPlayer());
                    o.addProperty("action", r.getActionId());
                    // Only the key path of the block type, such as "stone"; an unknown type gives
                    // "?".
                    o.addProperty("block", r.getType() != null ? r.getType().getKey().getKey() : "?");
                    // Znacznik czasu może być w sekundach lub w ms.
                    o.addProperty("ago", Math.max(0, now - (r.getTimestamp()
                            / (r.getTimestamp() > 100_000_000_000L ? 1000 : 1))));
                    o.addProperty("rolledBack", r.isRolledBack());
                    arr.add(o);
                }
            }
            msg.add("entries", arr);
            // The viewer may have left during the async lookup, in which case the message is
            // dropped.
            sync(() -> {
                if (viewer.isOnline()) plugin.send(viewer, msg);
            });
        });
    }

    /**
     * Rollback nicku z ostatnich seconds sekund. radius: 0 = cały serwer,
     * inaczej wokół pozycji admina. Raport przez reply + log + audyt.
     */
    void rollback(Player admin, String targetName, int seconds, int radius) {
        // The admin's location is read on the main thread before going async; with radius 0 it
        // stays null and the rollback covers the whole server.
        Location location = radius > 0 ? admin.getLocation() : null;
        async(() -> {
            int changed;
            try {
                List<String[]> rows = api.performRollback(seconds, List.of(targetName),
                        null, null, null, null, radius, location);
                // The change count is the number of rows the API returns, with null counted as
                // zero.
                changed = rows != null ? rows.size() : 0;
            } catch (RuntimeException e) {
                // On an API exception only a failure reply is sent; nothing is logged or audited.
                sync(() -> plugin.reply(admin, false, "CoreProtect: " + e.getMessage()));
                return;
            }
            sync(() -> {
                String text = "Cofnięto " + changed + " zmian gracza " + targetName
                        + " z ostatnich " + describe(seconds)
                        + (radius > 0 ? " w promieniu " + radius + " bloków" : " na całym serwerze");
                plugin.getLogger().info("[CoreProtect] " + admin.getName() + ": " + text);
                plugin.audit().record(admin.getName(), "ROLLBACK", "", text, "game");
                plugin.reply(admin, true, text);
            });
        });
    }

    /**
     * Picks the largest whole unit, truncating: 90,000 gives "1 dni", 7,200 gives "2 h", and
     * anything under 120 gives "1 min" because of Math.max.
     */
    static String describe(int seconds) {
        if (seconds >= 86_400) return (seconds / 86_400) + " dni";
        if (seconds >= 3600) return (seconds / 3600) + " h";
        return Math.max(1, seconds / 60) + " min";
    }

    /**
     * getName can be null for a player this server has never seen, hence the Nullable result.
     */
    static @Nullable String name(UUID id) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(id);
        return p.getName();
    }
}
