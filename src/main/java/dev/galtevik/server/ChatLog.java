/*
 * Persists chat lines and searches them, choosing on each call between the SQL table from
 * plugin.database() and a JSONL file in the plugin data folder. record writes one row off the main
 * thread. search filters by time range, player name and a case-insensitive text fragment, then
 * hands a chat_search message back on the main thread. A daily timer drops rows older than the
 * retention window. In the file path, append, readFile and cleanup all take this object's monitor,
 * so a rewrite never interleaves with an append.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * Historia czatu na stałe: każdy wiersz to { at (ms), kind, name, text }.
 * Z bazą MySQL/SQLite zapis idzie do tabeli {prefix}chat_log (z nazwą
 * serwera w kolumnie server); bez niej — do chat-log.jsonl (JSONL:
 * dopisywanie nie czyta reszty pliku, a każdy wiersz to samodzielny
 * obiekt JSON). Retencja: chat-log.days (domyślnie 30).
 */
final class ChatLog {

    /**
     * Upper bound on rows returned by one search in both back ends: the SQL path puts it in LIMIT,
     * and the file path cuts the reversed list to it.
     */
    private static final int MAX_RESULTS = 300;

    private final GalteVikPlugin plugin;
    /**
     * JSONL fallback file, used only while plugin.database() returns null.
     */
    private final File file;

    ChatLog(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "chat-log.jsonl");
        // Raz na dobę: przycięcie po retencji — z bazy DELETE WHERE at_ms < since,
        // z JSONL przepisanie pliku.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanup, 20L * 60, 20L * 3600 * 24);
    }

    /**
     * Retention in days, read from the config on every call; record treats zero or less as "off",
     * while cleanup raises it to at least one day.
     */
    private int days() {
        return plugin.getConfig().getInt("chat-log.days", 30);
    }

    /** Zapis do bazy lub pliku. name = gracz albo nadawca z launchera. */
    void record(String kind, String name, String text) {
        // With non-positive retention nothing is queued at all, neither to the database nor to the
        // file.
        if (days() <= 0) return;
        // The timestamp is taken here on the calling thread, so the stored time is when the event
        // happened, not when the async write runs.
        long at = System.currentTimeMillis();
        Database db = plugin.database();
        if (db != null) {
            db.async(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO " + db.prefix()
                        + "chat_log (at_ms, kind, name, text, server) VALUES (?, ?, ?, ?, ?)")) {
                    s.setLong(1, at);
                    s.setString(2, kind);
                    s.setString(3, name);
                    // Texts longer than 512 characters keep only their first 512, matching the
                    // VARCHAR(512) column on MySQL; the file path below stores the full text.
                    s.setString(4, text.length() > 512 ? text.substring(0, 512) : text);
                    s.setString(5, db.server());
                    s.executeUpdate();
                }
            });
            // When a database is present the file is never touched.
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("at", at);
        o.addProperty("kind", kind);
        o.addProperty("name", name);
        o.addProperty("text", text);
        // Dysk — poza wątkiem głównym; append = write(CREATE|APPEND), synchronized na ten sam plik.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> append(o.toString() + "\n"));
    }

    /**
     * Synchronized on the same monitor as readFile and cleanup. CREATE makes the file on first use
     * and APPEND adds the line without reading existing content. An I/O error only logs a warning,
     * and that line is lost.
     */
    private synchronized void append(String line) {
        try {
            java.nio.file.Files.writeString(file.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Historia czatu: " + e.getMessage());
        }
    }

    /** Przeszukuje bazę lub plik (async) — wynik oddawany na wątku głównym (done). */
    void search(String query, String player, long from, long to, Consumer<JsonObject> done) {
        // Lower-cased with Locale.ROOT and trimmed once, because both back ends compare against
        // lower-cased text; an empty string after trimming means no text filter.
        String q = query.toLowerCase(Locale.ROOT).trim();
        Database db = plugin.database();
        if (db != null) {
            db.async(c -> {
                List<JsonObject> out = new ArrayList<>();
                StringBuilder sql = new StringBuilder(
                        "SELECT at_ms, kind, name, text, server FROM " + db.prefix()
                        + "chat_log WHERE at_ms >= ? AND at_ms <= ?");
                // Each optional filter appends its SQL condition here and its parameter below, in
                // the same order, so the two sets of conditions must stay identical.
                if (!player.isBlank()) sql.append(" AND LOWER(name) = LOWER(?)");
                if (!q.isEmpty()) sql.append(" AND LOWER(text) LIKE ?");
                sql.append(" ORDER BY at_ms DESC LIMIT ").append(MAX_RESULTS);
                try (PreparedStatement s = c.prepareStatement(sql.toString())) {
                    // The parameter index advances only for filters actually added; with no player
                    // but a query, from=1, to=2 and the text pattern is 3.
                    int i = 1;
                    s.setLong(i++, from);
                    s.setLong(i++, to);
                    if (!player.isBlank()) s.setString(i++, player.trim());
                    // % and _ are removed so user input cannot add LIKE wildcards; for example,
                    // "a_b%" becomes the pattern "%ab%".
                    if (!q.isEmpty()) s.setString(i, "%" + q.replace("%", "").replace("_", "") + "%");
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) out.add(line(r.getLong(1), r.getString(2), r.getString(3),
                                r.getString(4), r.getString(5)));
                    }
                }
                // The result is built on the database worker; only the callback is moved to the
                // main thread via runTask.
                JsonObject result = result(out);
                Bukkit.getScheduler().runTask(plugin, () -> done.accept(result));
            });
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<JsonObject> out = new ArrayList<>();
            // Every search reads and filters the whole file in memory; readFile has already
            // dropped unparseable lines.
            for (JsonObject o : readFile()) {
                long at = o.get("at").getAsLong();
                if (at < from || at > to) continue;
                // The player match is exact but case-insensitive, mirroring LOWER(name) = LOWER(?)
                // in the SQL path.
                if (!player.isBlank() && !o.get("name").getAsString().equalsIgnoreCase(player.trim())) continue;
                if (!q.isEmpty() && !o.get("text").getAsString().toLowerCase(Locale.ROOT).contains(q)) continue;
                out.add(line(at, o.get("kind").getAsString(), o.get("name").getAsString(), o.get("text").getAsString(), null));
            }
            // Plik rośnie chronologicznie — od końca najnowsze; tną najstarsze.
            Collections.reverse(out);
            // After reversing, the first MAX_RESULTS entries are the newest; subList is a view of
            // out that result copies into a JSON array.
            JsonObject result = result(out.size() > MAX_RESULTS ? out.subList(0, MAX_RESULTS) : out);
            Bukkit.getScheduler().runTask(plugin, () -> done.accept(result));
        });
    }

    /**
     * Builds one result row; server is added only for database rows, since the file format does
     * not store it.
     */
    private static JsonObject line(long at, String kind, String name, String text, String server) {
        JsonObject o = new JsonObject();
        o.addProperty("at", at);
        o.addProperty("kind", kind);
        o.addProperty("name", name);
        o.addProperty("text", text);
        if (server != null) o.addProperty("server", server);
        return o;
    }

    /**
     * Wraps rows into a message typed chat_search with a results array, the shape that search
     * hands to its callback.
     */
    private static JsonObject result(List<JsonObject> lines) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "chat_search");
        JsonArray arr = new JsonArray();
        lines.forEach(arr::add);
        msg.add("results", arr);
        return msg;
    }

    /** Wszystkie wiersze z pliku JSONL (bez pustych / uszkodzonych linii). */
    private synchronized List<JsonObject> readFile() {
        List<JsonObject> out = new ArrayList<>();
        if (!file.exists()) return out;
        try {
            // readAllLines loads the whole file; a blank or malformed line throws while parsing
            // and is skipped, so one bad line does not abort the read.
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                try { out.add(JsonParser.parseString(line).getAsJsonObject()); }
                catch (RuntimeException ignored) { /* uszkodzony wiersz */ }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Historia czatu: " + e.getMessage());
        }
        return out;
    }

    /** Retencja: usuwa wiersze starsze niż chat-log.days (tak samo w SQL i w pliku). */
    private void cleanup() {
        // Cutoff in epoch ms, for example days=30 gives now minus 2,592,000,000. Math.max keeps at
        // least one day, so a non-positive setting does not delete every row.
        long since = System.currentTimeMillis() - Math.max(1, days()) * 86_400_000L;
        Database db = plugin.database();
        if (db != null) {
            db.async(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM " + db.prefix() + "chat_log WHERE at_ms < ?")) {
                    s.setLong(1, since);
                    s.executeUpdate();
                }
            });
            return;
        }
        // Holding the monitor across read, filter and rewrite stops an append from landing between
        // readFile and write and then being overwritten; readFile re-enters the same monitor.
        synchronized (this) {
            if (!file.exists()) return;
            List<String> keep = new ArrayList<>();
            for (JsonObject o : readFile()) {
                // Surviving rows are re-serialized, so the rewritten file holds only lines that
                // parsed.
                if (o.get("at").getAsLong() >= since) keep.add(o.toString());
            }
            try {
                // Files.write with no options truncates and rewrites the file; a failure only logs
                // a warning.
                java.nio.file.Files.write(file.toPath(), keep, StandardCharsets.UTF_8);
            } catch (IOException e) {
                plugin.getLogger().warning("Historia czatu: " + e.getMessage());
            }
        }
    }

    /** Tworzy tabelę chat_log i indeks po at_ms. */
    static void createTable(Statement s, String prefix, String charset, boolean sqlite) throws SQLException {
        // Text is VARCHAR(512) on MySQL, matching the cut in record, and TEXT on SQLite; charset
        // is appended verbatim after the column list.
        s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "chat_log ("
                + "at_ms BIGINT NOT NULL, kind VARCHAR(16), name VARCHAR(32), "
                + "text " + (sqlite ? "TEXT" : "VARCHAR(512)") + ", server VARCHAR(64))" + charset);
        // Only SQLite gets IF NOT EXISTS on the index; elsewhere a repeated CREATE INDEX throws,
        // the SQLException is swallowed, and the existing index stays.
        String ifNotExists = sqlite ? "IF NOT EXISTS " : "";
        try { s.execute("CREATE INDEX " + ifNotExists + prefix + "chat_at ON " + prefix + "chat_log (at_ms)"); }
        catch (SQLException ignored) {}
    }
}
