/*
 * Checks that the plugin's database keeps moderation data, chat, audit rows and staff time across
 * a restart. storeRestartRead writes the given database settings, acts as players A and B, stops
 * the server, starts it again on the same directory and reads the data back through the plugin's
 * Database. The SQLite test seeds older YAML and JSONL files first, so the same run also covers
 * their one-time import. The MariaDB test runs only when GALTEVIK_DB_HOST is set. count runs raw
 * SQL on the plugin's own database thread.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J41: SQLite and MariaDB keep mutes, warns, reports, audit, chat and staff time across a restart. */
class DatabaseTest {

    @TempDir
    Path dir;

    /**
     * This is a name-based UUID in the offline-mode form for the name Old, so the seeded files
     * refer to the same id the checks use.
     */
    private static final UUID OLD = UUID.nameUUIDFromBytes("OfflinePlayer:Old".getBytes(StandardCharsets.UTF_8));

    @Test
    void sqliteKeepsDataAndImportsFilesOnce() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/GalteVik"));
        // With until set to Long.MAX_VALUE, this mute never expires unless it is lifted.
        Files.writeString(data.resolve("mutes.yml"), OLD + ":\n  until: " + Long.MAX_VALUE + "\n  reason: Stary\n");
        Files.writeString(data.resolve("warns.yml"), OLD + ": 2\n");
        // next-id 8 sits beside an existing report with id 7, which is checked by id after the
        // restart.
        Files.writeString(data.resolve("reports.yml"), "next-id: 8\nreports:\n  '7':\n    reporter: " + OLD
                + "\n    target: " + OLD + "\n    reason: stare\n");
        Files.writeString(data.resolve("staff-actions.jsonl"),
                "{\"at\":1,\"admin\":\"Stary\",\"type\":\"KICK\",\"target\":\"Old\",\"details\":\"x\"}\n");
        storeRestartRead("type: sqlite", true);
    }

    @Test
    void mariadbKeepsData() throws Exception {
        String host = System.getenv("GALTEVIK_DB_HOST");
        // Without a host the test is skipped, not failed.
        Assumptions.assumeTrue(host != null, "GALTEVIK_DB_HOST not set: no MariaDB for this run");
        storeRestartRead("type: mariadb\n  host: " + host
                + "\n  port: " + System.getenv().getOrDefault("GALTEVIK_DB_PORT", "3306")
                + "\n  name: " + System.getenv("GALTEVIK_DB_NAME")
                + "\n  user: " + System.getenv("GALTEVIK_DB_USER")
                + "\n  password: '" + System.getenv().getOrDefault("GALTEVIK_DB_PASSWORD", "") + "'"
                // A fresh prefix per run, so the shared test database may keep older runs' tables.
                + "\n  table-prefix: t" + System.currentTimeMillis() + "_", false);
    }

    private void storeRestartRead(String settings, boolean imported) throws Exception {
        // The server name lobby is written into audit rows and read back below.
        StandinServer server = Clients.start(dir, "database:\n  " + settings + "\n  server: lobby\n");
        UUID b;
        try {
            server.join("A", true);
            b = server.join("B", false).getUniqueId();
            server.send("A", "{\"t\":\"action\",\"action\":\"mute\",\"target\":\"" + b + "\",\"reason\":\"Test\",\"duration\":\"1h\"}");
            server.send("A", "{\"t\":\"action\",\"action\":\"warn\",\"target\":\"" + b + "\",\"reason\":\"Test\"}");
            // Only the SQLite run lifts the imported mute; if the import ran again after the
            // restart, the mute check below would fail.
            if (imported) server.send("A", "{\"t\":\"action\",\"action\":\"unmute\",\"target\":\"" + OLD + "\"}");
            server.as("B", "report A cheat");
            server.chat("A", "hello db");
            // 1201 ticks at 20 per second is just over 60 seconds, so A gets one minute of staff
            // time.
            server.tick(1201);          // one staff minute for A
        } finally {
            server.stop();
        }

        // The second start writes no config, so the config from the first start is reused.
        server = StandinServer.start(dir);
        try {
            Database db = ((GalteVikPlugin) Bukkit.getPluginManager().getPlugin("GalteVik")).database();
            assertNotNull(db);
            server.join("B", false);
            server.chat("B", "still muted");
            server.tick(5);
            // B's chat is suppressed because the one-hour mute was restored from the database.
            assertTrue(server.output().stream().noneMatch(l -> l.contains("<B> still muted")));
            assertEquals(1, db.warns(b));
            assertTrue(db.reports().stream().anyMatch(r -> r.reason.equals("cheat") && r.reporter.equals(b)));
            List<String> types = db.audit("A", 10).stream().map(Database.AuditRow::type).toList();
            assertTrue(types.contains("MUTE") && types.contains("WARN"), types.toString());
            // The single row returned for A carries the server name from the config.
            assertEquals("lobby", db.audit("A", 1).get(0).server());
            assertEquals(1, count(db, "SELECT COUNT(*) FROM {p}chat_log WHERE name = 'A' AND text = 'hello db'"));
            assertEquals(1, count(db, "SELECT SUM(minutes) FROM {p}staff_time WHERE admin = 'A'"));
            if (imported) {
                // Imported at the first start; after the restart the unmute holds and nothing is doubled.
                assertNull(db.mute(OLD));
                assertEquals(2, db.warns(OLD));
                assertTrue(db.reports().stream().anyMatch(r -> r.id == 7 && r.reason.equals("stare")));
                assertEquals(1, db.audit("Stary", 10).size());
            }
        } finally {
            server.stop();
        }
    }

    /** One number from the plug-in's own connection, on its database thread. */
    private static int count(Database db, String sql) throws Exception {
        CompletableFuture<Integer> n = new CompletableFuture<>();
        db.async(c -> {
            // {p} is replaced with the plugin's table prefix; when there is no row the result is
            // -1.
            try (var s = c.createStatement(); var r = s.executeQuery(sql.replace("{p}", db.prefix()))) {
                n.complete(r.next() ? r.getInt(1) : -1);
            }
        });
        // The result is waited for at most 5 seconds, so a stuck database thread fails the test
        // and does not hang it.
        return n.get(5, TimeUnit.SECONDS);
    }
}
