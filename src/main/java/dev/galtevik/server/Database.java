/*
 * Keeps moderation data in a SQLite file or a MySQL/MariaDB database over one JDBC connection that
 * lives as long as the object. open reads the config, connects and creates any missing tables, or
 * returns null so callers fall back to files. Reads and writes run either on the calling thread
 * through the synchronized methods or on one background thread through async, and both paths lock
 * the same monitor. close lets queued tasks finish, then closes the connection. Every table name
 * starts with the configured prefix, and audit rows record which server wrote them.
 */
package dev.galtevik.server;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Baza danych SQLite (plik w folderze pluginu) albo MySQL/MariaDB (jedna baza dla kilku
 * serwerów): wyciszenia, ostrzeżenia, zgłoszenia, dziennik akcji, historia czatu, czas pracy
 * administracji i znaczniki meta. Wyłączona domyślnie (database.type: none) - wtedy plugin
 * używa plików YAML i JSONL.
 */
final class Database {

    /**
     * until is compared with nothing here. A row comes back exactly as stored, whether or not that
     * time has passed.
     */
    record MuteRow(UUID id, long until, String reason) {}

    /**
     * Mirrors the audit columns in order. server is the database.server value of whichever
     * instance inserted the row, so rows written by other servers keep their own name.
     */
    record AuditRow(long at, String admin, String type, String target, String details, String source,
                    String server) {}

    /** Zadanie na połączeniu, wykonywane poza wątkiem głównym. */
    interface Task {
        /**
         * Gets the shared connection while async holds the lock. Any exception it throws is caught
         * and logged by async rather than passed on.
         */
        void run(Connection c) throws SQLException;
    }

    private final GalteVikPlugin plugin;
    /**
     * The one connection for the object's lifetime; every use of it goes through the monitor of
     * this.
     */
    private final Connection connection;
    /**
     * prefix is concatenated into the SQL text of every statement as part of a table name. server
     * is written into audit.server.
     */
    private final String prefix, server;
    /**
     * One thread, so async tasks run in the order they were handed in.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive on its own; close is what waits for the
        // queue.
        Thread t = new Thread(r, "GalteVik-Database");
        t.setDaemon(true);
        return t;
    });

    /**
     * Built only by open, after the connection exists and before the tables are created.
     */
    private Database(GalteVikPlugin plugin, Connection connection, String prefix, String server) {
        this.plugin = plugin;
        this.connection = connection;
        this.prefix = prefix;
        this.server = server;
    }

    /**
     * Null means "no database": database.type is none (the default) or the connection failed,
     * and the files are used.
     */
    static @Nullable Database open(GalteVikPlugin plugin) {
        FileConfiguration c = plugin.getConfig();
        // Lower-casing means "SQLite" or "MySQL" in the config also match.
        String type = c.getString("database.type", "none").toLowerCase(Locale.ROOT);
        boolean sqlite = type.equals("sqlite");
        // Any other value, including the default none, returns before any connection is tried.
        if (!sqlite && !type.equals("mysql") && !type.equals("mariadb")) return null;
        try {
            Connection conn;
            if (sqlite) {
                // Creates the plug-in folder so the driver can create database.db inside it; an
                // existing folder is left as it is.
                plugin.getDataFolder().mkdirs();
                conn = DriverManager.getConnection("jdbc:sqlite:"
                        + new File(plugin.getDataFolder(), "database.db").getAbsolutePath());
            } else {
                // MySQL's driver, which the server carries, talks to MySQL and MariaDB alike.
                conn = DriverManager.getConnection("jdbc:mysql://" + c.getString("database.host", "localhost")
                                + ":" + c.getInt("database.port", 3306) + "/" + c.getString("database.name", "galtevik"),
                        c.getString("database.user", "galtevik"), c.getString("database.password", ""));
            }
            // Missing config keys fall back to the prefix "galtevik_" and the server name "main".
            Database db = new Database(plugin, conn, c.getString("database.table-prefix", "galtevik_"),
                    c.getString("database.server", "main"));
            // A SQLException from table creation lands in the same catch, so open also returns
            // null in that case.
            db.createTables(sqlite);
            plugin.getLogger().info("Baza danych: " + type);
            return db;
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: nie udało się połączyć (" + e.getMessage() + "), używam plików");
            return null;
        }
    }

    private void createTables(boolean sqlite) throws SQLException {
        // Only MySQL/MariaDB get the utf8mb4 table option; SQLite gets an empty suffix because it
        // does not accept that clause.
        String charset = sqlite ? "" : " DEFAULT CHARSET=utf8mb4";
        try (Statement s = connection.createStatement()) {
            // IF NOT EXISTS makes repeated starts harmless, and an existing table is kept with its
            // current columns.
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "meta ("
                    + "name VARCHAR(64) NOT NULL PRIMARY KEY, value VARCHAR(255))" + charset);
            // Has no primary key, so identical entries are all stored and all counted.
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "audit ("
                    + "at_ms BIGINT NOT NULL, admin VARCHAR(32), type VARCHAR(64), target VARCHAR(64), "
                    + "details TEXT, source VARCHAR(16), server VARCHAR(64))" + charset);
            // The id is the 36-character form produced by UUID.toString, the same form the mute
            // and warn methods bind and parse.
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "mutes ("
                    + "id CHAR(36) NOT NULL PRIMARY KEY, until_ms BIGINT NOT NULL, reason TEXT)" + charset);
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "warns ("
                    + "id CHAR(36) NOT NULL PRIMARY KEY, warns INT NOT NULL)" + charset);
            // The id is not generated by the database; callers supply it, typically from
            // nextReportId.
            s.execute("CREATE TABLE IF NOT EXISTS " + prefix + "reports ("
                    + "id INT NOT NULL PRIMARY KEY, reporter CHAR(36), reporter_name VARCHAR(32), "
                    + "target CHAR(36), target_name VARCHAR(32), reason TEXT, world VARCHAR(64), "
                    + "x DOUBLE, y DOUBLE, z DOUBLE, created_at BIGINT, status VARCHAR(16), "
                    + "handler VARCHAR(32), reply TEXT, reply_sent BOOLEAN)" + charset);
            // The staff-time and chat-history tables are created by their own classes with the
            // same prefix and charset; ChatLog also gets the sqlite flag.
            StaffStats.createTable(s, prefix, charset);
            ChatLog.createTable(s, prefix, charset, sqlite);
        }
    }

    /** Przedrostek nazw tabel. */
    String prefix() { return prefix; }

    /** Nazwa tego serwera w kolumnach server. */
    String server() { return server; }

    /**
     * Every use of the one connection holds this object's lock, so the main thread and the
     * database thread never interleave statements.
     */
    void async(Task task) {
        executor.execute(() -> {
            try {
                // Uses the same monitor as the synchronized methods, so a queued task waits while
                // a main-thread query is running, and the reverse.
                synchronized (this) {
                    task.run(connection);
                }
            } catch (Exception e) {
                // The failed task is only logged and is not retried; the single thread goes on
                // with the next queued task.
                plugin.getLogger().warning("Baza danych: " + e.getMessage());
            }
        });
    }

    /** Waits up to 10 s for queued tasks (chat lines, staff minutes), then closes the connection. */
    void close() {
        // shutdown rejects new tasks but still runs the ones already queued.
        executor.shutdown();
        try {
            // The result is ignored: after 10 s the connection is closed even if tasks are still
            // waiting.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that awaitTermination cleared, then still closes the
            // connection.
            Thread.currentThread().interrupt();
        }
        try {
            // Taking the lock makes the close wait for a task that is running on the connection at
            // that moment.
            synchronized (this) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: " + e.getMessage());
        }
    }

    /* ------------------------------ meta ------------------------------ */

    synchronized @Nullable String meta(String key) throws SQLException {
        try (PreparedStatement s = connection.prepareStatement(
                "SELECT value FROM " + prefix + "meta WHERE name = ?")) {
            s.setString(1, key);
            try (ResultSet r = s.executeQuery()) {
                // Returns null both when the key has no row and when the stored value is NULL.
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    synchronized void setMeta(String key, String value) throws SQLException {
        try (PreparedStatement s = connection.prepareStatement(
                "REPLACE INTO " + prefix + "meta (name, value) VALUES (?, ?)")) {
            s.setString(1, key);
            s.setString(2, value);
            s.executeUpdate();
        }
    }

    /* ------------------------------ dziennik ------------------------------ */

    synchronized boolean auditEmpty() throws SQLException {
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT 1 FROM " + prefix + "audit LIMIT 1")) {
            return !r.next();
        }
    }

    /**
     * Unlike the read methods, a failure here is logged and swallowed, so the caller cannot tell
     * whether the entry was stored.
     */
    synchronized void addAudit(AuditLog.Entry e) {
        try (PreparedStatement s = connection.prepareStatement("INSERT INTO " + prefix
                + "audit (at_ms, admin, type, target, details, source, server) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            s.setLong(1, e.at());
            s.setString(2, e.admin());
            s.setString(3, e.type());
            s.setString(4, e.target());
            s.setString(5, e.details());
            s.setString(6, e.source());
            s.setString(7, server);
            s.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().warning("Baza danych: dziennik - " + ex.getMessage());
        }
    }

    /**
     * The same rule as the file path in AuditLog: later than since, target without regard to
     * case, a punishment type, details starting with the reason (case-sensitive, hence in Java).
     */
    synchronized int countPunishments(String target, String reason, long since) throws SQLException {
        // SQL narrows rows by time and by target, ignoring case. Type and reason are checked per
        // row in Java. Example: reason "spam" counts details "spam (x2)" but not "Spam" or "no
        // spam".
        int n = 0;
        try (PreparedStatement s = connection.prepareStatement("SELECT type, details FROM " + prefix
                + "audit WHERE at_ms > ? AND LOWER(target) = LOWER(?)")) {
            s.setLong(1, since);
            s.setString(2, target);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    String details = r.getString(2);
                    // Rows whose details are NULL never count, even when the type is a punishment.
                    if (AuditLog.isPunishment(r.getString(1)) && details != null && details.startsWith(reason)) n++;
                }
            }
        }
        return n;
    }

    /** Najnowsze wpisy najpierw; adminFilter null = wszyscy. */
    synchronized List<AuditRow> audit(@Nullable String adminFilter, int limit) throws SQLException {
        List<AuditRow> out = new ArrayList<>();
        try (PreparedStatement s = connection.prepareStatement("SELECT at_ms, admin, type, target, details, source, server FROM "
                + prefix + "audit" + (adminFilter != null ? " WHERE LOWER(admin) = LOWER(?)" : "")
                + " ORDER BY at_ms DESC LIMIT ?")) {
            int i = 1;
            if (adminFilter != null) s.setString(i++, adminFilter);
            s.setInt(i, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) out.add(new AuditRow(r.getLong(1), r.getString(2), r.getString(3),
                        r.getString(4), r.getString(5), r.getString(6), r.getString(7)));
            }
        }
        return out;
    }

    /** Liczba wpisów na admina; nazwy różniące się wielkością liter liczą się razem. */
    synchronized Map<String, Integer> auditCounts() throws SQLException {
        // The map is keyed without regard to case, so merge adds up groups that differ only in
        // case. Example: "Admin" 3 and "admin" 2 give 5 under whichever spelling the query
        // returned first.
        Map<String, Integer> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT admin, COUNT(*) FROM " + prefix + "audit GROUP BY admin")) {
            while (r.next()) {
                // Rows with a NULL admin are left out of the counts.
                if (r.getString(1) != null) out.merge(r.getString(1), r.getInt(2), Integer::sum);
            }
        }
        return out;
    }

    /* ------------------------------ wyciszenia i ostrzeżenia ------------------------------ */

    synchronized @Nullable MuteRow mute(UUID id) throws SQLException {
        try (PreparedStatement s = connection.prepareStatement(
                "SELECT until_ms, reason FROM " + prefix + "mutes WHERE id = ?")) {
            s.setString(1, id.toString());
            try (ResultSet r = s.executeQuery()) {
                // Returns null when the player has no row. An expired mute is still returned,
                // because until is not checked here.
                return r.next() ? new MuteRow(id, r.getLong(1), r.getString(2)) : null;
            }
        }
    }

    /**
     * Returns every row, expired ones included, in whatever order the database returns them. A
     * malformed id makes UUID.fromString throw.
     */
    synchronized List<MuteRow> mutes() throws SQLException {
        List<MuteRow> out = new ArrayList<>();
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT id, until_ms, reason FROM " + prefix + "mutes")) {
            while (r.next()) out.add(new MuteRow(UUID.fromString(r.getString(1)), r.getLong(2), r.getString(3)));
        }
        return out;
    }

    /**
     * REPLACE overwrites any earlier mute for the same player. Failures are logged, not thrown.
     */
    synchronized void saveMute(UUID id, long until, String reason) {
        try (PreparedStatement s = connection.prepareStatement(
                "REPLACE INTO " + prefix + "mutes (id, until_ms, reason) VALUES (?, ?, ?)")) {
            s.setString(1, id.toString());
            s.setLong(2, until);
            s.setString(3, reason);
            s.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: wyciszenie - " + e.getMessage());
        }
    }

    /**
     * Deleting a player with no row changes nothing and is not an error.
     */
    synchronized void deleteMute(UUID id) {
        try (PreparedStatement s = connection.prepareStatement("DELETE FROM " + prefix + "mutes WHERE id = ?")) {
            s.setString(1, id.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: wyciszenie - " + e.getMessage());
        }
    }

    /** 0 when the player has no row. */
    synchronized int warns(UUID id) throws SQLException {
        try (PreparedStatement s = connection.prepareStatement(
                "SELECT warns FROM " + prefix + "warns WHERE id = ?")) {
            s.setString(1, id.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        }
    }

    /**
     * Returns every stored count, keyed by player; HashMap keeps no order.
     */
    synchronized Map<UUID, Integer> warns() throws SQLException {
        Map<UUID, Integer> out = new HashMap<>();
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT id, warns FROM " + prefix + "warns")) {
            while (r.next()) out.put(UUID.fromString(r.getString(1)), r.getInt(2));
        }
        return out;
    }

    /**
     * Stores the absolute count given, not an increment; REPLACE overwrites the previous value.
     */
    synchronized void saveWarns(UUID id, int count) {
        try (PreparedStatement s = connection.prepareStatement(
                "REPLACE INTO " + prefix + "warns (id, warns) VALUES (?, ?)")) {
            s.setString(1, id.toString());
            s.setInt(2, count);
            s.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: ostrzeżenia - " + e.getMessage());
        }
    }

    /* ------------------------------ zgłoszenia ------------------------------ */

    /** Jeden większy niż największy numer w bazie (także z innych serwerów). */
    synchronized int nextReportId() throws SQLException {
        // MAX runs over the whole table, which servers sharing one database all write to, so
        // numbering is shared across them.
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT MAX(id) FROM " + prefix + "reports")) {
            // MAX on an empty table still returns one row holding NULL, and getInt maps NULL to 0,
            // so the first id is 1. Example: highest id 7 gives 8.
            return r.next() ? r.getInt(1) + 1 : 1;
        }
    }

    /**
     * Saving a report whose id already exists replaces the whole row, which is how a status change
     * or reply is stored.
     */
    synchronized void saveReport(Reports.Report rep) {
        try (PreparedStatement s = connection.prepareStatement("REPLACE INTO " + prefix + "reports (id, reporter, "
                + "reporter_name, target, target_name, reason, world, x, y, z, created_at, status, handler, reply, "
                + "reply_sent) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            s.setInt(1, rep.id);
            s.setString(2, rep.reporter.toString());
            s.setString(3, rep.reporterName);
            s.setString(4, rep.target.toString());
            s.setString(5, rep.targetName);
            s.setString(6, rep.reason);
            s.setString(7, rep.world);
            s.setDouble(8, rep.x);
            s.setDouble(9, rep.y);
            s.setDouble(10, rep.z);
            s.setLong(11, rep.createdAt);
            s.setString(12, rep.status);
            s.setString(13, rep.handler);
            s.setString(14, rep.reply);
            // Stored as a BOOLEAN column; reports reads it back with getBoolean.
            s.setBoolean(15, rep.replySent);
            s.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Baza danych: zgłoszenie #" + rep.id + " - " + e.getMessage());
        }
    }

    /**
     * Rebuilds every report from the table in the database's row order. reporter and target go
     * through UUID.fromString, so they must hold the UUID string written by saveReport.
     */
    synchronized List<Reports.Report> reports() throws SQLException {
        List<Reports.Report> out = new ArrayList<>();
        try (Statement s = connection.createStatement();
             ResultSet r = s.executeQuery("SELECT id, reporter, reporter_name, target, target_name, reason, world, "
                     + "x, y, z, created_at, status, handler, reply, reply_sent FROM " + prefix + "reports")) {
            while (r.next()) {
                Reports.Report rep = new Reports.Report();
                rep.id = r.getInt(1);
                rep.reporter = UUID.fromString(r.getString(2));
                rep.reporterName = r.getString(3);
                rep.target = UUID.fromString(r.getString(4));
                rep.targetName = r.getString(5);
                rep.reason = r.getString(6);
                rep.world = r.getString(7);
                rep.x = r.getDouble(8);
                rep.y = r.getDouble(9);
                rep.z = r.getDouble(10);
                rep.createdAt = r.getLong(11);
                rep.status = r.getString(12);
                rep.handler = r.getString(13);
                rep.reply = r.getString(14);
                // JDBC getBoolean returns false for a NULL column.
                rep.replySent = r.getBoolean(15);
                out.add(rep);
            }
        }
        return out;
    }
}
