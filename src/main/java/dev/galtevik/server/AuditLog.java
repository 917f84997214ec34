/*
 * Records staff actions in the database when plugin.database() returns one; otherwise each action
 * is appended as one JSON line to staff-actions.jsonl. The newest 500 entries are also kept in
 * memory in both cases. On construction it loads the file's tail into memory, then copies the file
 * once into an empty database and marks that with a meta key. countPunishments and list read the
 * database first and fall back to the file or to memory when there is no database or it throws
 * SQLException. The synchronized methods guard the deque and the file line counter.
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
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dziennik akcji administracyjnych - ktory admin co zrobil, na kim. Gdy jest
 * baza danych, wpisy trafiaja do niej; fallback to staff-actions.jsonl
 * (w pamieci: ostatnie wpisy).
 */
final class AuditLog {

    private static final int MEMORY = 500;                 // fallback: ostatnie wpisy w RAMie

    /**
     * at holds epoch milliseconds, and source defaults to "game" for lines that lack it.
     */
    record Entry(long at, String admin, String type, String target, String details, String source) {}

    private final GalteVikPlugin plugin;
    private final File file;
    /**
     * Ordered oldest first, newest last, and capped at MEMORY entries.
     */
    private final Deque<Entry> recent = new ArrayDeque<>();
    /**
     * The file's line count as of the last load, trim or append; only this counter decides when to
     * trim.
     */
    private int fileLines;

    AuditLog(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "staff-actions.jsonl");
        // Loading runs first, so memory is filled from the file even when a database exists.
        load();
        migrate();
    }

    /** Jednorazowe przeniesienie istniejacego dziennika z jsonl do bazy. */
    private void migrate() {
        Database db = plugin.database();
        if (db == null || !file.exists()) return;
        try {
            // A database that already holds audit rows never receives the file, even without the
            // marker.
            if (db.meta("migrated_audit") != null || !db.auditEmpty()) return;
            List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int n = 0;
            for (String line : all) {
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    db.addAudit(new Entry(o.get("at").getAsLong(), o.get("admin").getAsString(),
                            o.get("type").getAsString(), o.get("target").getAsString(),
                            o.get("details").getAsString(),
                            o.has("source") ? o.get("source").getAsString() : "game"));
                    n++;
                } catch (RuntimeException ignored) {}
            }
            // The marker is set even if zero lines were copied, so the copy is not repeated.
            db.setMeta("migrated_audit", String.valueOf(System.currentTimeMillis()));
            plugin.getLogger().info("Baza danych: przeniesiono " + n + " wpisów dziennika z staff-actions.jsonl");
        } catch (Exception e) {
            // A failure before the marker leaves it unset, but the next start retries only if the
            // audit table is still empty.
            plugin.getLogger().warning("Baza danych: nie udało się przenieść dziennika: " + e.getMessage());
        }
    }

    private void load() {
        if (!file.exists()) return;
        try {
            List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            fileLines = all.size();
            // Only the last 500 lines are parsed: with 1200 lines the slice is 700 to 1200, and
            // unparsable lines still count toward fileLines.
            for (String line : all.subList(Math.max(0, all.size() - MEMORY), all.size())) {
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    recent.addLast(new Entry(o.get("at").getAsLong(), o.get("admin").getAsString(),
                            o.get("type").getAsString(), o.get("target").getAsString(), o.get("details").getAsString(),
                            o.has("source") ? o.get("source").getAsString() : "game"));
                } catch (RuntimeException ignored) {}
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się wczytać staff-actions.jsonl: " + e.getMessage());
        }
    }

    synchronized void record(String admin, String type, String target, String details, String source) {
        // Null target and details become empty strings; memory is updated whether or not the
        // database is used.
        Entry e = new Entry(System.currentTimeMillis(), admin, type, target == null ? "" : target,
                details == null ? "" : details, source);
        recent.addLast(e);
        while (recent.size() > MEMORY) recent.removeFirst();

        Database db = plugin.database();
        if (db != null) {
            // With a database the file is not written to, so fileLines and trimming stay
            // untouched.
            db.addAudit(e);
            return;
        }
        JsonObject o = toJson(e);

        try {
            Files.writeString(file.toPath(), o + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // The 20,001st line triggers trim(), which cuts the file to the newest 10,000 lines.
            if (++fileLines > 20_000) trim();
        } catch (IOException ex) {
            plugin.getLogger().warning("Nie udało się zapisać staff-actions.jsonl: " + ex.getMessage());
        }
    }

    /** Po przekroczeniu 20k wpisow dziennik przycina sie do ostatnich 10k. */
    private void trim() throws IOException {
        // Re-reads and rewrites the whole file, so the counter is reset to the real number of
        // lines kept.
        List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        List<String> keep = all.subList(Math.max(0, all.size() - 10_000), all.size());
        Files.write(file.toPath(), keep, StandardCharsets.UTF_8);
        fileLines = keep.size();
    }

    private static JsonObject toJson(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("at", e.at());
        o.addProperty("admin", e.admin());
        o.addProperty("type", e.type());
        o.addProperty("target", e.target());
        o.addProperty("details", e.details());
        o.addProperty("source", e.source());
        return o;
    }

    /** Eskalacja kar: ile kar z danym przedrostkiem powodu gracz juz dostal od {@code since}. */
    synchronized int countPunishments(String target, String reason, long since) {
        Database db = plugin.database();
        if (db != null) {
            try {
                return db.countPunishments(target, reason, since);
            } catch (SQLException e) {
                plugin.getLogger().warning("Baza danych: eskalacja - " + e.getMessage());
            }
        }
        int n = 0;
        try {
            if (!file.exists()) return 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    if (o.get("at").getAsLong() > since
                            && o.get("target").getAsString().equalsIgnoreCase(target)
                            && isPunishment(o.get("type").getAsString())
                            && o.get("details").getAsString().startsWith(reason)) {
                        n++;
                    }
                } catch (RuntimeException ignored) {}
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Dziennik: " + e.getMessage());
        }
        return n;
    }

    /** Czy typ wpisu to kara (BAN, MUTE, KICK, WARN; dopisek w nawiasie na koncu jest pomijany). */
    static boolean isPunishment(String type) {
        // Strips a trailing " (…)" note, so "BAN (7d)" counts as BAN, while "TEMPBAN" does not
        // count.
        String base = type.replaceAll(" \\(.*\\)$", "");
        return base.equals("BAN") || base.equals("MUTE") || base.equals("KICK") || base.equals("WARN");
    }

    /** Zapytanie z launchera: filtr po adminie + liczniki adminow (do listy). */
    synchronized JsonObject list(String adminFilter) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "audit");
        JsonArray arr = new JsonArray();

        Database db = plugin.database();
        if (db != null) {
            try {
                // A blank filter is sent as null, meaning all admins; at most 300 rows are
                // requested.
                String filter = adminFilter == null || adminFilter.isBlank() ? null : adminFilter;
                for (Database.AuditRow r : db.audit(filter, 300)) {
                    JsonObject o = toJson(new Entry(r.at(), r.admin(), r.type(),
                            r.target() == null ? "" : r.target(),
                            r.details() == null ? "" : r.details(),
                            r.source() == null ? "game" : r.source()));
                    // The server field is added only for rows that carry one.
                    if (r.server() != null) o.addProperty("server", r.server());
                    arr.add(o);
                }
                out.add("entries", arr);
                JsonObject admins = new JsonObject();
                db.auditCounts().forEach(admins::addProperty);
                out.add("admins", admins);
                return out;
            } catch (SQLException e) {
                plugin.getLogger().warning("Baza danych: dziennik - " + e.getMessage());
                arr = new JsonArray(); // the fallback starts over, without the rows already read
            }
        }

        // fallback: pamiec procesu
        Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Walks newest first, so the first 300 matches are the most recent ones.
        Iterator<Entry> it = recent.descendingIterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Counts cover every in-memory entry whatever the filter; the case-insensitive map
            // merges "Ann" and "ann" under the first spelling seen.
            counts.merge(e.admin(), 1, Integer::sum);
            if (adminFilter != null && !adminFilter.isBlank() && !e.admin().equalsIgnoreCase(adminFilter)) continue;
            // Past 300 entries the loop keeps going only to finish the counts.
            if (arr.size() < 300) arr.add(toJson(e));
        }
        out.add("entries", arr);
        JsonObject admins = new JsonObject();
        counts.forEach(admins::addProperty);
        out.add("admins", admins);
        return out;
    }
}
