package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.bukkit.Bukkit;

/**
 * Konsola serwera: podgląd logów, wysyłanie komend i ręczne restarty.
 *
 * Logi: co sekundę doczytuje nowe linie z pliku logs/latest.log. Wysyłanie komend:
 * dispatchCommand na wątku serwera z konsoli serwera, z limitem długości i audytem "KTO → CO".
 *
 * Restart: planowany przez scheduler pluginu, z odliczaniem dla graczy.
 *
 * ZABEZPIECZENIA: komendy z listy BLOCKED (m.in. /stop, /restart, /reload, /op, z prefiksem
 * pluginu też) są zablokowane niezależnie od config.yml.
 */
final class ServerConsole {

    static final String PERMISSION = "galtevik.admin.console";
    /**
     * Once the buffer passes 500 lines the oldest are dropped. A client asking after an old id
     * gets only what is still held.
     */
    private static final int MAX_LINES = 500;
    /**
     * Strips ANSI escape sequences such as colour codes (ESC, "[", digits or semicolons, one
     * letter) so clients get plain text.
     */
    private static final java.util.regex.Pattern ANSI =
            java.util.regex.Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");
    /** Zawsze blokowane - nawet jeśli ktoś wpisze je w config.yml. */
    private static final Set<String> BLOCKED = Set.of(
            "stop", "end", "restart", "op", "deop", "reload", "rl",
            "plugman", "pex", "execute");

    private final GalteVikPlugin plugin;
    private final File file = new File("logs", "latest.log");
    /** Bufor ostatnich linii - do szybkiego odesłania historii. */
    private final Deque<Line> lines = new ArrayDeque<>();
    /**
     * Ids start at 1 and only grow, so history(0) returns the whole buffer.
     */
    private long nextId = 1;
    /** Pozycja w pliku logu, od której czytamy kolejne linie. -1 = jeszcze nie zaczęliśmy. */
    private long position = -1;
    /**
     * Holds text after the last newline of a read until the rest of that line arrives in a later
     * poll.
     */
    private final StringBuilder partial = new StringBuilder();

    /** Jedna linia logu z numerem kolejnym - historia jest pobierana od danego id. */
    record Line(long id, String text) {}

    ServerConsole(GalteVikPlugin plugin) {
        this.plugin = plugin;
        // poll runs off the main thread every 20 ticks, first after 20. That is why poll and
        // history are synchronized.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::poll, 20L, 20L);
    }

    boolean enabled() {
        return plugin.getConfig().getBoolean("console.enabled", false);
    }

    /** Domyślnie wyłączona (console.enabled=false w configu) - wtedy timer nic nie robi. */
    private synchronized void poll() {
        if (!enabled() || !file.isFile()) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            if (position < 0) {
                // Start: pokaż ostatnie ~64 KB, dalej czytaj na bieżąco.
                position = Math.max(0, length - 64 * 1024);
            }
            // A length below the saved position means the file was replaced or truncated, so
            // reading restarts from its beginning.
            if (length < position) position = 0; // plik skrócony - nowy log
            if (length == position) return;
            raf.seek(position);
            // At most 512 KB is read per poll, and a larger backlog is finished on later polls.
            // The cap also keeps the int cast in range.
            byte[] chunk = new byte[(int) Math.min(length - position, 512 * 1024)];
            raf.readFully(chunk);
            position += chunk.length;
            partial.append(new String(chunk, StandardCharsets.UTF_8));
            int newline;
            while ((newline = partial.indexOf("\n")) >= 0) {
                // Escape codes are removed before trimming, so a line made only of codes becomes
                // empty and is skipped.
                String text = ANSI.matcher(partial.substring(0, newline)).replaceAll("").stripTrailing();
                partial.delete(0, newline + 1);
                if (text.isEmpty()) continue;
                lines.addLast(new Line(nextId++,
                        text.length() > 2000 ? text.substring(0, 2000) + "…" : text));
                while (lines.size() > MAX_LINES) lines.removeFirst();
            }
        } catch (IOException ignored) {}
    }

    /** Linie o id większym niż {@code after} + godzina najbliższego restartu, jeśli jest zaplanowany. */
    synchronized JsonObject history(long after) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "console");
        JsonArray arr = new JsonArray();
        for (Line line : lines) {
            if (line.id() <= after) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", line.id());
            o.addProperty("text", line.text());
            arr.add(o);
        }
        out.add("lines", arr);
        LocalDateTime next = plugin.scheduler().nextRestart();
        // LocalTime.toString omits zero seconds: 14:05:30 gives "14:05:30", but 14:05:00 gives
        // "14:05".
        if (next != null) out.addProperty("restart", next.toLocalTime().withNano(0).toString());
        return out;
    }

    record Result(boolean ok, String message) {}

    /** Wysyła komendę do konsoli serwera (początkowy ukośnik jest pomijany). */
    Result run(String admin, String raw) { return run(admin, raw, "launcher"); }

    Result run(String admin, String raw, String source) {
        String cmd = raw.strip();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isEmpty() || cmd.length() > 1000) return new Result(false, "Pusta albo za długa komenda");
        // Only the first word is checked. For "Minecraft:Stop now", first is "minecraft:stop" and
        // base is "stop", so namespaced forms hit the same block.
        String first = cmd.split("\\s+", 2)[0].toLowerCase(java.util.Locale.ROOT);
        String base = first.contains(":") ? first.substring(first.indexOf(':') + 1) : first;
        if (BLOCKED.contains(base)) {
            return new Result(false, "Komenda /" + base + " jest zablokowana w konsoli GalteVik");
        }
        // Lista dozwolonych - gdy niepusta, tylko ona przechodzi (blokady wyżej i tak obowiązują).
        java.util.List<String> allowed = plugin.getConfig().getStringList("console.allowed-commands");
        // An entry matches either the bare name or the namespaced form as typed. Entries are
        // lowercased, so "Say" allows "say".
        if (!allowed.isEmpty() && allowed.stream().noneMatch(
                entry -> base.equals(entry.toLowerCase(java.util.Locale.ROOT))
                        || first.equals(entry.toLowerCase(java.util.Locale.ROOT)))) {
            return new Result(false, "Komenda /" + base
                    + " nie jest na liście dozwolonych (config.yml → console.allowed-commands)");
        }
        final String finalCmd = cmd;
        // dispatchCommand runs on the main thread. The Result only reports that the command was
        // queued, never its outcome.
        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getLogger().info("[Konsola GalteVik] " + admin + ": /" + finalCmd);
            // Komenda idzie z konsoli serwera; wiersz "[Konsola GalteVik]" wyżej pokazuje,
            // kto ją wysłał.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
        });
        // The audit entry is written when the command is queued, before it runs.
        plugin.audit().record(admin, "CONSOLE", "", "/" + cmd, source);
        return new Result(true, "Wysłano: /" + cmd);
    }

    /** Planuje własny restart serwera (z odliczaniem dla graczy), 0 = anuluj. */
    Result restart(String admin, int minutes) { return restart(admin, minutes, "launcher"); }

    Result restart(String admin, int minutes, String source) {
        // Clamped to 0..60. For example, -5 becomes 0, which cancels, and 90 becomes 60.
        int m = Math.max(0, Math.min(60, minutes));
        // The restart scheduler is only touched on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.scheduler().scheduleRestart(m));
        plugin.audit().record(admin, "RESTART", "", m == 0 ? "anulowano" : "za " + m + " min", source);
        return new Result(true, m == 0 ? "Anulowano ręczny restart"
                : "Restart serwera za " + m + " min (z odliczaniem dla graczy)");
    }
}
