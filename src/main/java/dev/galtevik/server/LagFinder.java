/*
 * Builds a JSON load report across every loaded chunk of every world. It holds per-world totals,
 * the most common entity types, the highest-scoring chunks, and TPS and MSPT. scan applies a
 * per-viewer cooldown through lastScan unless forced. teleport and clearItems act on one chunk
 * given by world name and chunk coordinates, the same fields that each chunk entry in the report
 * carries.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

final class LagFinder {
    /**
     * Caps the number of chunk entries in the report.
     */
    private static final int TOP_CHUNKS = 20;
    /**
     * Caps the number of entity-type entries in the report.
     */
    private static final int TOP_TYPES = 12;
    /** Minimalny odstęp między skanami jednego gracza — skan przechodzi po wszystkich załadowanych chunkach. */
    private static final long COOLDOWN_MS = 3_000;

    /**
     * Holds, per viewer UUID, the time of the last scan that actually ran.
     */
    private final Map<UUID, Long> lastScan = new HashMap<>();

    private record ChunkStats(
            String world,
            int cx,
            int cz,
            int entities,
            int tiles,
            int hoppers,
            Map<EntityType, Integer> types) {

        double score() {
            // Hoppers count both as tiles and as hoppers, so each adds 2.5 in total. For example,
            // 10 entities, 4 tiles and 3 hoppers score 10 + 2 + 6 = 18.
            return entities + tiles * 0.5 + hoppers * 2.0;
        }
    }

    JsonObject scan(Player viewer) {
        return scan(viewer, false);
    }

    /**
     * @param force pomija cooldown
     */
    JsonObject scan(Player viewer, boolean force) {
        long now = System.currentTimeMillis();
        Long last = lastScan.get(viewer.getUniqueId());
        var msg = new JsonObject();
        msg.addProperty("t", "lag");
        // A refused scan returns only t and cooldown and does not move the viewer's timestamp.
        if (!force && last != null && now - last < COOLDOWN_MS) {
            msg.addProperty("cooldown", true);
            return msg;
        }
        // Forced scans also restart the viewer's cooldown window.
        lastScan.put(viewer.getUniqueId(), now);

        List<ChunkStats> chunks = new ArrayList<>();
        Map<EntityType, Integer> totals = new EnumMap<>(EntityType.class);
        var worlds = new JsonArray();

        for (World world : Bukkit.getWorlds()) {
            int worldEntities = 0;
            int worldTiles = 0;
            Chunk[] loaded = world.getLoadedChunks();
            for (Chunk chunk : loaded) {
                var types = new EnumMap<EntityType, Integer>(EntityType.class);
                Entity[] entities = chunk.getEntities();
                for (Entity e : entities) {
                    if (e instanceof Player) {
                        continue; // gracze to nie powód lagu chunka
                    }
                    types.merge(e.getType(), 1, Integer::sum);
                    // types counts per chunk, totals across all worlds. Both skip players, as does
                    // count below.
                    totals.merge(e.getType(), 1, Integer::sum);
                }
                BlockState[] tiles = chunk.getTileEntities(false); // bez snapshotów
                int hoppers = 0;
                for (BlockState t : tiles) {
                    if (t.getType() == Material.HOPPER) {
                        hoppers++;
                    }
                }
                // Subtracts players so this matches the sum of the types map for the chunk.
                int count = entities.length
                        - (int) Arrays.stream(entities).filter(entity -> entity instanceof Player).count();
                worldEntities += count;
                worldTiles += tiles.length;
                // Chunks with no entities and no tile entities are left out of the ranking, but
                // they still count in the world's chunk total.
                if (count > 0 || tiles.length > 0) {
                    chunks.add(new ChunkStats(world.getName(), chunk.getX(), chunk.getZ(), count, tiles.length, hoppers, types));
                }
            }
            var w = new JsonObject();
            w.addProperty("name", world.getName());
            // This is every loaded chunk, including the empty ones left out of the ranking.
            w.addProperty("chunks", loaded.length);
            w.addProperty("entities", worldEntities);
            w.addProperty("tiles", worldTiles);
            w.addProperty("players", world.getPlayers().size());
            worlds.add(w);
        }
        msg.add("worlds", worlds);

        var types = new JsonArray();
        // Sorts by descending count. The sort is stable, so ties keep EnumMap's enum-declaration
        // order.
        totals.entrySet().stream().sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                .limit(TOP_TYPES)
                .forEach(e -> {
                    var o = new JsonObject();
                    o.addProperty("type", e.getKey().name().toLowerCase(Locale.ROOT));
                    o.addProperty("count", e.getValue());
                    types.add(o);
                });
        msg.add("types", types);

        var top = new JsonArray();
        // Highest score first; only the first TOP_CHUNKS chunks are reported.
        chunks.stream().sorted(Comparator.comparingDouble(ChunkStats::score).reversed())
                .limit(TOP_CHUNKS)
                .forEach(c -> {
                    var o = new JsonObject();
                    o.addProperty("world", c.world());
                    o.addProperty("cx", c.cx());
                    o.addProperty("cz", c.cz());
                    o.addProperty("entities", c.entities());
                    o.addProperty("tiles", c.tiles());
                    o.addProperty("hoppers", c.hoppers());
                    StringBuilder sb = new StringBuilder();
                    // Summarises up to three of the chunk's most common types, e.g. "zombie ×5,
                    // item ×2".
                    c.types().entrySet().stream().sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                            .limit(3)
                            .forEach(e -> sb.append(sb.isEmpty() ? "" : ", ")
                                    .append(e.getKey().name().toLowerCase(Locale.ROOT)).append(" ×").append(e.getValue()));
                    o.addProperty("top", sb.toString());
                    top.add(o);
                });
        msg.add("chunks", top);

        // Paper's getTPS()[0] is the one-minute average, and it is capped at 20 here.
        msg.addProperty("tps", Math.min(20, Bukkit.getTPS()[0]));
        msg.addProperty("mspt", Bukkit.getAverageTickTime());
        return msg;
    }

    /** Teleportuje admina nad środek chunka; zwraca komunikat. */
    String teleport(Player admin, String worldName, int cx, int cz) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return "Nie ma świata " + worldName;
        }
        // Shifting by 4 gives the chunk's minimum block coordinate, and adding 8 reaches its
        // middle. For cx = -2 that is -32 + 8 = -24, and the +0.5 below places the player at
        // -23.5.
        int x = (cx << 4) + 8;
        int z = (cz << 4) + 8;
        // One block above the highest block so the admin lands on top of the column.
        int y = world.getHighestBlockYAt(x, z) + 1;
        // Keeps the admin's yaw and sets the pitch to 30 so they look down over the chunk.
        admin.teleport(new Location(world, x + 0.5, y, z + 0.5, admin.getLocation().getYaw(), 30));
        return "Teleport do chunka " + cx + ", " + cz + " (" + worldName + ")";
    }

    /** Usuwa nienazwane itemy, kule doświadczenia i strzały w jednym załadowanym chunku; zwraca liczbę. */
    int clearItems(String worldName, int cx, int cz) {
        World world = Bukkit.getWorld(worldName);
        // Unloaded chunks give 0 and are not loaded by this call.
        if (world == null || !world.isChunkLoaded(cx, cz)) {
            return 0;
        }
        int removed = 0;
        for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
            // Entities with a custom name are kept even if they are items, orbs or arrows.
            if ((e instanceof Item || e instanceof ExperienceOrb || e instanceof AbstractArrow)
                    && e.customName() == null) {
                e.remove();
                removed++;
            }
        }
        return removed;
    }
}
