/*
 * Tracks how many minutes staff are online and on duty, and tallies their logged actions. Every
 * 1200 ticks each online staff member is credited one minute. With no database that goes into an
 * in-memory map saved to staff-time.yml; otherwise it is an update-then-insert on staff_time,
 * keyed by admin, day and server. stats adds up the minutes in a day window and the action counts
 * from the audit table or staff-actions.jsonl, sorting each type into punishments, closed reports
 * and all actions. The JSON result goes to a callback, and whether plugin.database() is null
 * decides the store on every call.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Czas pracy i aktywność administracji.
 *
 * Co minutę każdy obecny członek administracji dostaje minutę czasu online, a jeśli jest
 * na służbie - także minutę służby. Bez bazy dane trzymane są w staff-time.yml, z bazą
 * w tabeli staff_time. Akcje (kary BAN/MUTE/KICK/WARN, zamknięte raporty, wszystkie akcje)
 * są liczone z dziennika audytu.
 */
final class StaffStats {
    private final GalteVikPlugin plugin;
    private final File file;
    /** admin|dzień → {minuty, minuty na służbie}; używane, gdy nie ma bazy. */
    private final Map<String, int[]> time = new ConcurrentHashMap<>();

    /**
     * The file is loaded only without a database. The timer's first run and period are 1200 ticks,
     * one minute at 20 ticks per second.
     */
    StaffStats(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "staff-time.yml");
        if (plugin.database() == null) {
            load();
        }
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1200L, 1200L);
    }

    /**
     * Staff means holding any one of three permissions.
     */
    private boolean staff(Player p) {
        return plugin.has(p, "galtevik.staff") || plugin.has(p, "galtevik.admin.panel")
                || plugin.has(p, "galtevik.admin.reports");
    }

    private void tick() {
        // ISO day strings such as yyyy-MM-dd sort like dates, which stats and save rely on when
        // comparing them as strings.
        String day = LocalDate.now().toString();
        Database db = plugin.database();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!staff(p)) {
                continue;
            }
            int duty = plugin.duty().onDuty(p) ? 1 : 0;
            if (db == null) {
                // Keys are "name|day" and values are summed element-wise: {30, 12} plus an on-duty
                // minute gives {31, 13}.
                time.merge(p.getName() + "|" + day, new int[]{1, duty},
                        (a, b) -> new int[]{a[0] + b[0], a[1] + b[1]});
                continue;
            }
            String name = p.getName();
            // One asynchronous job per staff member per minute.
            db.async(c -> {
                try (PreparedStatement u = c.prepareStatement("UPDATE " + db.prefix()
                        + "staff_time SET minutes = minutes + 1, duty = duty + ? WHERE admin = ? AND day = ? AND server = ?")) {
                    u.setInt(1, duty);
                    u.setString(2, name);
                    u.setString(3, day);
                    u.setString(4, db.server());
                    // A positive count means the admin/day/server row existed; otherwise a new row
                    // starts at one minute.
                    if (u.executeUpdate() > 0) {
                        return;
                    }
                }
                try (PreparedStatement i = c.prepareStatement("INSERT INTO " + db.prefix()
                        + "staff_time (admin, day, server, minutes, duty) VALUES (?, ?, ?, 1, ?)")) {
                    i.setString(1, name);
                    i.setString(2, day);
                    i.setString(3, db.server());
                    i.setInt(4, duty);
                    i.executeUpdate();
                }
            });
        }
        // The task runs every 1200 ticks, so the tick modulo 6000 cycles through five values 1200
        // apart, and exactly one is below 1200. The file is therefore saved once every five runs.
        if (db == null && Bukkit.getCurrentTick() % 6000 < 1200) {
            save();
        }
    }

    /** Statystyki z ostatnich days dni: admin → {minuty, duty, kary, raporty, akcje}. */
    void stats(int days, Consumer<JsonObject> done) {
        // Example: days=7 gives now minus 604 800 000 ms.
        long since = System.currentTimeMillis() - days * 86400000L;
        // The window counts today: days=1 gives today only, and days=7 gives today plus the six
        // days before.
        String sinceDay = LocalDate.now().minusDays(days - 1L).toString();
        // The case-insensitive map merges rows differing only in case and sorts the output by
        // name. Each row is {minutes, duty, punishments, reports, actions}.
        Map<String, long[]> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Database db = plugin.database();
        // Without a database, done runs right away on the caller's thread; with one, it runs later
        // on the main thread.
        if (db == null) {
            time.forEach((key, v) -> {
                String[] parts = key.split("\\|", 2);
                // Days before the window start compare lower as ISO strings and are skipped.
                if (parts[1].compareTo(sinceDay) >= 0) {
                    long[] r = rows.computeIfAbsent(parts[0], k -> new long[5]);
                    r[0] += v[0];
                    r[1] += v[1];
                }
            });
            countFile(since, rows);
            done.accept(json(days, rows));
            return;
        }
        db.async(c -> {
            try (PreparedStatement s = c.prepareStatement("SELECT admin, SUM(minutes), SUM(duty) FROM "
                    + db.prefix() + "staff_time WHERE day >= ? GROUP BY admin")) {
                s.setString(1, sinceDay);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        // rows is filled only inside this async job, and the main thread receives
                        // the finished JSON.
                        long[] row = rows.computeIfAbsent(r.getString(1), k -> new long[5]);
                        row[0] += r.getLong(2);
                        row[1] += r.getLong(3);
                    }
                }
            }
            // Akcje z dziennika audytu, zgrupowane po adminie i typie
            try (PreparedStatement s = c.prepareStatement("SELECT admin, type, COUNT(*) FROM "
                    + db.prefix() + "audit WHERE at_ms > ? GROUP BY admin, type")) {
                s.setLong(1, since);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        count(rows, r.getString(1), r.getString(2), r.getLong(3));
                    }
                }
            }
            JsonObject out = json(days, rows);
            Bukkit.getScheduler().runTask(plugin, () -> done.accept(out));
        });
    }

    /** Akcje z pliku staff-actions.jsonl (plugin bez bazy); błędne linie są pomijane. */
    private void countFile(long since, Map<String, long[]> rows) {
        // Expects one JSON object per line with at, admin and type fields.
        File log = new File(plugin.getDataFolder(), "staff-actions.jsonl");
        if (!log.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    if (o.get("at").getAsLong() > since) {
                        count(rows, o.get("admin").getAsString(), o.get("type").getAsString(), 1);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Statystyki: " + e.getMessage());
        }
    }

    /**
     * Rows with a null admin or type are ignored. Each counted call adds n to the total actions.
     */
    private static void count(Map<String, long[]> rows, String admin, String type, long n) {
        if (admin == null || type == null) {
            return;
        }
        long[] r = rows.computeIfAbsent(admin, k -> new long[5]);
        // Drops a trailing parenthesised suffix, so "BAN (7d)" counts as BAN.
        String base = type.replaceAll(" \\(.*\\)$", "");
        if (base.equals("BAN") || base.equals("MUTE") || base.equals("KICK") || base.equals("WARN")) {
            r[2] += n;
        }
        if (base.equals("REPORT_CLOSE")) {
            r[3] += n;
        }
        r[4] += n;
    }

    private static JsonObject json(int days, Map<String, long[]> rows) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "staff_stats");
        out.addProperty("days", days);
        JsonArray list = new JsonArray();
        rows.forEach((name, r) -> {
            // Console entries, under either spelling, are left out of the output.
            if (name.equalsIgnoreCase("Konsola") || name.equalsIgnoreCase("CONSOLE")) {
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("minutes", r[0]);
            o.addProperty("duty", r[1]);
            o.addProperty("punishments", r[2]);
            o.addProperty("reports", r[3]);
            o.addProperty("actions", r[4]);
            list.add(o);
        });
        out.add("admins", list);
        return out;
    }

    /**
     * Reads the layout time.<admin>.<day>.minutes and .duty; a missing value reads as 0.
     */
    private void load() {
        if (!file.exists()) {
            return;
        }
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("time");
        if (root == null) {
            return;
        }
        for (String admin : root.getKeys(false)) {
            ConfigurationSection days = root.getConfigurationSection(admin);
            if (days == null) {
                continue;
            }
            for (String day : days.getKeys(false)) {
                time.put(admin + "|" + day, new int[]{days.getInt(day + ".minutes"), days.getInt(day + ".duty")});
            }
        }
    }

    /**
     * Does nothing with a database; the file is only the fallback store.
     */
    void save() {
        if (plugin.database() != null) {
            return;
        }
        // Wpisy starsze niż 90 dni są usuwane przed zapisem.
        String oldest = LocalDate.now().minusDays(90).toString();
        // Drops days older than 90 by string comparison before writing.
        time.keySet().removeIf(k -> k.split("\\|", 2)[1].compareTo(oldest) < 0);
        YamlConfiguration yaml = new YamlConfiguration();
        time.forEach((key, v) -> {
            String[] parts = key.split("\\|", 2);
            String k = "time." + parts[0] + "." + parts[1] + ".";
            yaml.set(k + "minutes", v[0]);
            yaml.set(k + "duty", v[1]);
        });
        try {
            // The whole file is rewritten from the map each time.
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać staff-time.yml: " + e.getMessage());
        }
    }

    /**
     * The key on admin, day and server gives one row per admin per day per server, which is the
     * row the update in tick relies on. charset is appended after the closing parenthesis.
     */
    static void createTable(Statement s, String prefix, String charset) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "staff_time ("
                + "admin VARCHAR(32) NOT NULL, day VARCHAR(10) NOT NULL, server VARCHAR(64) NOT NULL, "
                + "minutes INT NOT NULL DEFAULT 0, duty INT NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (admin, day, server))" + charset);
    }
}
