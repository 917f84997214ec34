/*
 * Answers the panel's map requests: the world list, live player positions with server TPS, and map
 * tiles. For a tile, tile() takes chunk snapshots synchronously, then an async task colours the
 * top block of each column, darkens deep water, applies north-neighbour hillshade and encodes a
 * Base64 PNG. The reply is cached under its world/tile key for 60 s and sent back through a task
 * on the main scheduler. handle is the only entry point and dispatches on the message type.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Mapa świata dla panelu: lista światów, żywe pozycje graczy i kafelki mapy.
 * Kafelek to kolor mapy najwyższego bloku każdej kolumny, cieniowany krawędziami
 * terenu (efekt hillshade), z przyciemnianiem głębokiej wody.
 *
 * Kafelki to 128×128 bloków = 8×8 chunków.
 * Snapshoty chunków na wątku Bukkita, kodowanie PNG async, cache ~60 s.
 */
final class MapService {

    /** bloków na bok kafelka (8×8 chunków). */
    static final int TILE = 128;
    /**
     * A cached tile reply younger than this is resent as is; an older one is rebuilt and
     * overwritten.
     */
    private static final long CACHE_MS = 60_000L;

    private final GalteVikPlugin plugin;
    /**
     * Key is "world:tx:tz"; value is {creation millis as Long, reply JsonObject}, read back with
     * casts in tile. Written from the async render task, hence the concurrent map.
     */
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();

    MapService(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Unknown types get no reply. Missing map_tile fields fall back to world "" and tile 0,0
     * through str/num, and an unknown world also ends with no reply.
     */
    void handle(LuckPermsPanel.Admin admin, String type, JsonObject msg) {
        switch (type) {
            case "map_worlds" -> admin.send(worlds());
            case "map_players" -> admin.send(players());
            case "map_tile" -> tile(admin, str(msg, "world"), num(msg, "tx"), num(msg, "tz"));
            default -> { }
        }
    }

    /**
     * Absent keys and JSON null both give "", so callers never receive null.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * getAsInt throws on non-numeric or non-primitive values; those and absent keys all become 0.
     */
    private static int num(JsonObject o, String k) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0; // nieprawidłowa wartość liczbowa
        }
    }

    /** Światy z położeniem spawnu i liczbą graczy. */
    private JsonObject worlds() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "map_worlds");
        JsonArray arr = new JsonArray();
        for (World w : Bukkit.getWorlds()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", w.getName());
            o.addProperty("env", w.getEnvironment().name().toLowerCase());
            Location spawn = w.getSpawnLocation();
            o.addProperty("spawnX", spawn.getBlockX());
            o.addProperty("spawnZ", spawn.getBlockZ());
            o.addProperty("players", w.getPlayers().size());
            arr.add(o);
        }
        msg.add("worlds", arr);
        return msg;
    }

    /** Żywe pozycje graczy + TPS serwera. */
    private JsonObject players() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "map_players");
        JsonArray arr = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.getLocation();
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.getUniqueId().toString());
            o.addProperty("name", p.getName());
            o.addProperty("world", l.getWorld().getName());
            // Keeps one decimal: 12.345 → round(123.45) = 123 → 12.3.
            o.addProperty("x", Math.round(l.getX() * 10) / 10.0);
            o.addProperty("y", l.getBlockY());
            o.addProperty("z", Math.round(l.getZ() * 10) / 10.0);
            o.addProperty("yaw", Math.round(l.getYaw()));
            o.addProperty("health", Math.round(p.getHealth()));
            o.addProperty("gamemode", p.getGameMode().name().toLowerCase(Locale.ROOT));
            o.addProperty("galtevik", plugin.galtevikVersion(p.getUniqueId()) != null);
            o.addProperty("vanished", plugin.isVanished(p));
            arr.add(o);
        }
        msg.add("players", arr);
        // Takes the first entry of getTPS and caps it, so readings above 20 report as 20.0.
        msg.addProperty("tps", Math.min(20.0, Bukkit.getTPS()[0]));
        return msg;
    }

    private void tile(LuckPermsPanel.Admin admin, String worldName, int tx, int tz) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        String key = worldName + ":" + tx + ":" + tz;
        Object[] cached = cache.get(key);
        long now = System.currentTimeMillis();
        // A fresh hit skips the chunk snapshots and the async render entirely.
        if (cached != null && now - (long) cached[0] < CACHE_MS) {
            admin.send((JsonObject) cached[1]);
            return;
        }

        // Snapshoty na wątku Bukkita; niezaładowane chunki zostają null (puste pole).
        int chunks = TILE / 16;
        ChunkSnapshot[][] snaps = new ChunkSnapshot[chunks][chunks];
        int loaded = 0;
        for (int cx = 0; cx < chunks; cx++) {
            for (int cz = 0; cz < chunks; cz++) {
                int x = tx * chunks + cx, z = tz * chunks + cz;
                if (world.isChunkLoaded(x, z)) {
                    // Only the first flag is true, so the snapshot carries the height data that
                    // getHighestBlockYAt in render reads; unloaded chunks are skipped rather than
                    // loaded.
                    snaps[cx][cz] = world.getChunkAt(x, z).getChunkSnapshot(true, false, false);
                    loaded++;
                }
            }
        }
        int minY = world.getMinHeight();
        // Effectively final copy so the lambda can capture the count.
        int loadedChunks = loaded;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject msg = new JsonObject();
            msg.addProperty("t", "map_tile");
            msg.addProperty("world", worldName);
            msg.addProperty("tx", tx);
            msg.addProperty("tz", tz);
            msg.addProperty("loaded", loadedChunks);
            // With no loaded chunks the reply carries no "png" field but is still cached and sent.
            if (loadedChunks > 0) {
                try {
                    msg.addProperty("png", render(snaps, minY));
                } catch (IOException | RuntimeException e) {
                    plugin.getLogger().warning("Mapa: nie udało się narysować kafelka " + key + ": " + e);
                }
            }
            // Failed or empty tiles are cached too, so they are not rebuilt before CACHE_MS
            // passes.
            cache.put(key, new Object[]{System.currentTimeMillis(), msg});
            // Crude bound: past 512 entries the whole cache is dropped, not just old ones.
            if (cache.size() > 512) cache.clear();
            Bukkit.getScheduler().runTask(plugin, () -> admin.send(msg));
        });
    }

    /** Kolor mapy najwyższego bloku × cieniowanie krawędziami (hillshade), jako PNG w Base64. */
    private static String render(ChunkSnapshot[][] snaps, int minY) throws IOException {
        BufferedImage img = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        int[] height = new int[TILE * TILE];
        for (int x = 0; x < TILE; x++) {
            for (int z = 0; z < TILE; z++) {
                // x >> 4 picks the chunk and x & 15 the column inside it: x = 37 → snaps[2], local
                // 5.
                ChunkSnapshot s = snaps[x >> 4][z >> 4];
                if (s == null) {
                    // Marker for columns without data; the hillshade pass skips any pair
                    // containing it.
                    height[x * TILE + z] = Integer.MIN_VALUE; // brak danych
                    continue;
                }
                int lx = x & 15, lz = z & 15;
                int y = s.getHighestBlockYAt(lx, lz);
                Material type = s.getBlockType(lx, y, lz);
                // Walks down past air, light and barrier blocks so invisible blocks don't colour
                // the map; stops at minY.
                while (y > minY && (type.isAir() || type == Material.LIGHT || type == Material.BARRIER)) {
                    y--;
                    type = s.getBlockType(lx, y, lz);
                }
                height[x * TILE + z] = y;
                Color c = s.getBlockData(lx, y, lz).getMapColor();
                int rgb = c.asRGB();
                if (type == Material.WATER) { // głębokość wody przyciemnia
                    int depth = 0;
                    // Counts at most 12 further water blocks below the surface. Factor 1.05 -
                    // 0.035·depth: depth 0 → 1.05, depth 12 → 0.63.
                    while (depth < 12 && y - depth > minY
                            && s.getBlockType(lx, y - depth - 1, lz) == Material.WATER) depth++;
                    rgb = scale(rgb, 1.05 - depth * 0.035);
                }
                img.setRGB(x, z, 0xFF000000 | rgb);
            }
        }
        // Hillshade: wyższy blok niż północny sąsiad — rozjaśnij, niższy — przyciemnij.
        for (int x = 0; x < TILE; x++) {
            // z starts at 1 because row 0 has no northern (z-1) neighbour inside this tile, so it
            // stays unshaded.
            for (int z = 1; z < TILE; z++) {
                int h = height[x * TILE + z], north = height[x * TILE + z - 1];
                if (h == Integer.MIN_VALUE || north == Integer.MIN_VALUE) continue;
                int argb = img.getRGB(x, z);
                // Higher than the north neighbour → ×1.12, lower → ×0.84, equal → unchanged.
                double f = h > north ? 1.12 : h < north ? 0.84 : 1.0;
                // Alpha is masked off before scaling and restored as fully opaque.
                if (f != 1.0) img.setRGB(x, z, 0xFF000000 | scale(argb & 0xFFFFFF, f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Scales each channel, clamps at 255 and truncates: red 200 × 1.12 = 224, red 240 × 1.12 →
     * 255.
     */
    private static int scale(int rgb, double f) {
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * f);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * f);
        int b = (int) Math.min(255, (rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
