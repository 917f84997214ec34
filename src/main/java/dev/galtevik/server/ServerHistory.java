package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;

/** Historia metryk serwera - próbka co 60 s, pełna doba (1440 próbek) w ring bufferze RAM.
 *  Bez tabel w bazie: to wykresy "co się działo dzisiaj w nocy", nie raporty z roku. */
final class ServerHistory {

    private static final int SIZE = 1440; // 24 h × 60 min
    private final long[] at = new long[SIZE];
    private final float[] tps = new float[SIZE];
    private final short[] players = new short[SIZE];
    /**
     * next is the slot the next sample writes. count stops growing at SIZE once the ring is full.
     */
    private int next;
    private int count;

    /**
     * runTaskTimer runs sample on the main thread, where the Bukkit calls belong.
     */
    ServerHistory(GalteVikPlugin plugin) {
        // Pierwsza próbka 5 s (100 ticków) po starcie, potem co 60 s (1200 ticków).
        Bukkit.getScheduler().runTaskTimer(plugin, this::sample, 100L, 1200L);
    }

    private void sample() {
        at[next] = System.currentTimeMillis();
        // Takes the first TPS entry, capped at 20.
        tps[next] = (float) Math.min(20.0, Bukkit.getTPS()[0]);
        // Capped so the cast to short cannot wrap.
        players[next] = (short) Math.min(Short.MAX_VALUE, Bukkit.getOnlinePlayers().size());
        next = (next + 1) % SIZE;
        if (count < SIZE) count++;
    }

    /** Serie z ostatnich {@code hours} godzin, od najstarszej do najnowszej. */
    JsonObject json(int hours) {
        long from = System.currentTimeMillis() - hours * 3_600_000L;
        JsonArray times = new JsonArray();
        JsonArray tpsList = new JsonArray();
        JsonArray playerList = new JsonArray();
        for (int i = 0; i < count; i++) {
            // Oldest-first index. Before the ring fills, count equals next, so i=0 gives slot 0.
            // When full with next=5, i=0 gives slot 5, the oldest sample.
            int idx = (next - count + i + SIZE) % SIZE;
            // hours is a time cutoff: 0 keeps almost nothing, and more than 24 returns everything
            // held.
            if (at[idx] < from) continue;
            times.add(at[idx]);
            // Rounded to one decimal, e.g. 19.87 becomes 19.9.
            tpsList.add(Math.round(tps[idx] * 10) / 10.0);
            playerList.add(players[idx]);
        }
        JsonObject o = new JsonObject();
        o.addProperty("t", "history");
        o.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        o.add("at", times);
        o.add("tps", tpsList);
        o.add("players", playerList);
        return o;
    }
}
