package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Powtórka ruchów gracza: co pół sekundy zapisywana jest pozycja każdego gracza online,
 * w pamięci zostają ostatnie 2 minuty. Nagranie zostaje po wyjściu gracza, więc admin
 * może je obejrzeć także dla kogoś, kto już jest offline.
 */
final class Replay implements Listener {

    /** 240 próbek co 10 ticków = ostatnie 2 minuty. */
    private static final int FRAMES = 240;

    private record Frame(long at, String world, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * The name is kept with the frames, so a replay of an offline player still says whose it is.
     * It is the name from the first recording since the start.
     */
    private record Track(String name, Deque<Frame> frames) {
    }

    private final GalteVikPlugin plugin;
    private final Map<UUID, Track> tracks = new ConcurrentHashMap<>();
    private final BukkitTask task;

    Replay(GalteVikPlugin plugin) {
        this.plugin = plugin;
        // Same half-second interval as the spectate frames.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::sample, 10L, 10L);
    }

    private void sample() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            record(p);
        }
    }

    /**
     * Only the main thread records and reads the frames (sample, onQuit, send), so the plain deque
     * needs no lock.
     */
    private void record(Player p) {
        Track track = tracks.computeIfAbsent(p.getUniqueId(), id -> new Track(p.getName(), new ArrayDeque<>()));
        Location l = p.getLocation();
        track.frames().addLast(new Frame(System.currentTimeMillis(), l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
        while (track.frames().size() > FRAMES) {
            track.frames().removeFirst();
        }
    }

    /** Ostatnia pozycja przed wyjściem, nawet jeśli próbka jeszcze jej nie złapała. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        record(event.getPlayer());
    }

    /** Wysyła adminowi nagranie celu (online albo offline) jedną wiadomością "replay". */
    Moderation.Result send(Player admin, UUID targetId) {
        Track track = tracks.get(targetId);
        if (track == null || track.frames().isEmpty()) {
            return new Moderation.Result(false, "Brak nagranych ruchów tego gracza");
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "replay");
        msg.addProperty("uuid", targetId.toString());
        msg.addProperty("name", track.name());
        JsonArray frames = new JsonArray();
        for (Frame f : track.frames()) {
            JsonObject o = new JsonObject();
            o.addProperty("at", f.at());
            o.addProperty("world", f.world());
            // Rounded to two decimals (x, y, z) and one decimal (yaw, pitch), e.g. 10.4567 → 10.46.
            o.addProperty("x", Math.round(f.x() * 100) / 100.0);
            o.addProperty("y", Math.round(f.y() * 100) / 100.0);
            o.addProperty("z", Math.round(f.z() * 100) / 100.0);
            o.addProperty("yaw", Math.round(f.yaw() * 10) / 10.0);
            o.addProperty("pitch", Math.round(f.pitch() * 10) / 10.0);
            frames.add(o);
        }
        msg.add("frames", frames);
        plugin.send(admin, msg);
        long seconds = (track.frames().getLast().at() - track.frames().getFirst().at()) / 1000;
        return new Moderation.Result(true, "Wysłano powtórkę ruchów " + track.name() + " (ostatnie "
                + seconds + " s, klatki: " + frames.size() + ")");
    }

    void stop() {
        task.cancel();
    }
}
