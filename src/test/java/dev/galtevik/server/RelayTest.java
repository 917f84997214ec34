/*
 * Runs the plug-in against a RelayStandin and checks what it sends to the relay and how it answers
 * launcher requests routed through it. start opens the relay on a free port and puts its URL in
 * the network section ahead of any extra config. It then waits until the first status message
 * reaches the relay, so each test begins with a live link. In the server output, lines starting
 * with "[relay <-]" show messages the relay got, and server.line("relay {...}") hands the plug-in
 * a message as if it came from the relay. relay and result send Admin's requests through the relay
 * and return the reply.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayStandin;
import standin.StandinServer;

/** J37 link, J24 J31-J35 through the relay, J26 discord, J27 admin confirm, J38 listing - with the relay stand-in. */
class RelayTest {

    @TempDir
    Path dir;
    RelayStandin relay;
    StandinServer server;

    private void start(String config) throws IOException {
        // Port 0 lets the relay take any free port. The reconnect test reads the port back with
        // getPort.
        relay = RelayStandin.start(0);
        server = Clients.start(dir, "network:\n  url: " + relay.url() + "\n" + config);
        // Waiting for the first status message ensures the plug-in is connected before a test
        // sends requests.
        await("[relay <-] {\"t\":\"status\"", 5);
    }

    @AfterEach
    void stop() {
        // Each field is checked for null, since a failure inside start can leave either one unset.
        if (server != null) server.stop();
        if (relay != null) relay.stop();
    }

    private String await(String text, int seconds) {
        return server.await(l -> l.contains(text), Duration.ofSeconds(seconds));
    }

    /** Admin's launcher request through the relay: the payload of the reply of this type. */
    private JsonObject relay(String payload, String type) {
        return Clients.relay(server, "Admin", payload, type);
    }

    /** The message of the action_result that Admin's launcher request gets. */
    private String result(String payload) {
        return relay(payload, "action_result").get("message").getAsString();
    }

    /** The field of the JSON the plug-in sent to the relay. */
    private static String field(String line, String name) {
        // Skips past the first "] ", so for "[relay <-] {\"t\":\"status\"}" only the JSON object
        // is parsed.
        return JsonParser.parseString(line.substring(line.indexOf("] ") + 2)).getAsJsonObject().get(name).getAsString();
    }

    @Test
    void connectsWithSavedIdSendsStatusAndReconnectsAfterRelayRestart() throws IOException {
        start("");
        // The id is made at the first start and saved to config.yml.
        String id = YamlConfiguration.loadConfiguration(dir.resolve("plugins/GalteVik/config.yml").toFile())
                .getString("network.id");
        // The relay's connect line carries the saved id as a query parameter. It is matched
        // together with the ampersands around it, so an id that only starts with the saved one
        // cannot pass.
        assertTrue(await("Relay stand-in: connected", 5).contains("&id=" + id + "&"));
        int port = relay.getPort();
        // The relay is restarted on the same port to test the reconnect. Clearing the output means
        // the await below can only match a status sent after the restart.
        relay.stop();
        server.clearOutput();
        relay = RelayStandin.start(port);
        // The wait is longer than in start, to allow for a reconnect that is not immediate.
        await("[relay <-] {\"t\":\"status\"", 15);
    }

    @Test
    void consoleRunsAllowedCommandShowsItsOutputAndRefusesBlockedOrUnlisted() throws IOException {
        // ServerConsole tails logs/latest.log in the working folder (the project folder here): link it to the server's.
        Path logs = Files.createSymbolicLink(Path.of("logs"), Files.createDirectories(dir.resolve("logs")));
        try {
            // Only say and stop are allowed. stop is still refused below as blocked, and give is
            // refused as not listed.
            start("console:\n  enabled: true\n  allowed-commands: [say, stop]\n");
            server.join("Admin", true);
            assertEquals("Wysłano: /say Witaj konsolo", result("{\"t\":\"console_send\",\"cmd\":\"/say Witaj konsolo\"}"));
            // The say output must reach the log before the history is asked for.
            server.await(l -> l.endsWith("INFO] [Server] Witaj konsolo"), Duration.ofSeconds(5));
            server.tick(20); // the log is read each second
            assertTrue(relay("{\"t\":\"console_history\"}", "console").getAsJsonArray("lines").toString()
                    .contains("INFO] [Server] Witaj konsolo\""));
            // The minecraft: namespace is stripped before the check, so minecraft:stop is reported
            // as /stop.
            assertEquals("Komenda /stop jest zablokowana w konsoli GalteVik",
                    result("{\"t\":\"console_send\",\"cmd\":\"minecraft:stop\"}"));
            // A command sent without a leading slash is still named with one in the reply.
            assertEquals("Komenda /give nie jest na liście dozwolonych (config.yml → console.allowed-commands)",
                    result("{\"t\":\"console_send\",\"cmd\":\"give Admin diamond\"}"));
        } finally {
            Files.delete(logs);
        }
    }

    @Test
    void savedFileReadsBackWithOneBackupAndRestoreBringsOldContent() throws IOException {
        // ServerFiles serves files under the working folder (the project folder here): the test's file is in target/.
        Path folder = Files.createDirectories(Path.of("target/files-test"));
        Path file = Files.writeString(folder.resolve("a.yml"), "x: 1\n");
        try {
            start("files:\n  enabled: true\n  roots: [target/files-test]\n");
            server.join("Admin", true);
            String path = "\"path\":\"target/files-test/a.yml\"";
            // An unclosed YAML list is rejected with an error message and is not saved, so the
            // later restore brings back x: 1.
            assertTrue(result("{\"t\":\"files_save\"," + path + ",\"content\":\"x: [\"}").startsWith("Błąd w YAML: "));
            JsonObject read = relay("{\"t\":\"files_save\"," + path + ",\"content\":\"x: 2\\n\"}", "files_read");
            assertEquals("x: 2\n", read.get("content").getAsString());
            // The one successful save left exactly one backup, which holds the earlier x: 1.
            assertEquals(1, read.getAsJsonArray("backups").size());
            // The backup entry is passed back as its raw JSON value, in whatever form the reply
            // gave it.
            read = relay("{\"t\":\"files_restore\"," + path + ",\"backup\":" + read.getAsJsonArray("backups").get(0) + "}",
                    "files_read");
            assertEquals("x: 1\n", read.get("content").getAsString());
            // pom.xml lies outside the configured roots, so the read reply carries an error
            // instead of content.
            assertEquals("Ten plik nie jest udostępniony (config.yml → files.roots)",
                    relay("{\"t\":\"files_read\",\"path\":\"pom.xml\"}", "files_read").get("error").getAsString());
        } finally {
            // The file is deleted before the folder, since Files.delete fails on a non-empty
            // directory.
            Files.delete(file);
            Files.delete(folder);
        }
    }

    @Test
    void serverHistoryCarriesTheSampleWithPlayerOnline() throws IOException {
        start("");
        server.join("Admin", true);
        // 1200 ticks at 20 per second is one minute.
        server.tick(1200); // a sample each minute: the last one has Admin online
        JsonObject history = relay("{\"t\":\"server_history\"}", "history");
        JsonArray players = history.getAsJsonArray("players");
        // The newest sample is the last element of the players array.
        assertEquals(1, players.get(players.size() - 1).getAsInt());
        assertEquals(20.0, history.getAsJsonArray("tps").get(0).getAsDouble());
    }

    @Test
    void punishmentsShowInAuditListAndStaffStats() throws IOException {
        start("");
        server.join("Admin", true);
        String bob = server.join("Bob", false).getUniqueId().toString();
        // A warn and a kick for Bob give Admin two punishments. The kick, sent last, is expected
        // as the first audit entry.
        server.send("Admin", "{\"t\":\"action\",\"action\":\"warn\",\"target\":\"" + bob + "\",\"reason\":\"Spam\"}");
        server.send("Admin", "{\"t\":\"action\",\"action\":\"kick\",\"target\":\"" + bob + "\",\"reason\":\"Spam\"}");
        server.tick(1200); // a minute online for Admin
        JsonObject audit = relay("{\"t\":\"audit_list\",\"admin\":\"Admin\"}", "audit");
        JsonObject kick = audit.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("Admin KICK Bob", kick.get("admin").getAsString() + " " + kick.get("type").getAsString() + " "
                + kick.get("target").getAsString());
        // admins maps each admin name to that admin's number of audit entries.
        assertEquals("{\"Admin\":2}", audit.get("admins").toString());
        JsonObject stats = relay("{\"t\":\"staff_stats\"}", "staff_stats").getAsJsonArray("admins").get(0).getAsJsonObject();
        // Expected: 1 minute online from the 1200 ticks, plus 2 punishments and 2 actions from the
        // warn and the kick.
        assertEquals("Admin 1 2 2", stats.get("name").getAsString() + " " + stats.get("minutes") + " "
                + stats.get("punishments") + " " + stats.get("actions"));
    }

    @Test
    void chatSearchFindsWhatPlayerChatted() throws IOException {
        start("");
        server.join("Admin", true);
        server.join("Bob", false);
        server.chat("Bob", "Szukam diamentów");
        server.chat("Bob", "hej");
        // The upper-case query DIAMENT is expected to match "Szukam diamentów" regardless of case.
        // "hej" does not match, so there is one result.
        JsonArray found = relay("{\"t\":\"chat_search\",\"q\":\"DIAMENT\"}", "chat_search").getAsJsonArray("results");
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void adminIsLockedUntilConfirmedAndKickedOnDenied() throws IOException {
        start("admin-confirm:\n  enabled: true\n");
        server.join("Admin", true);
        // With admin-confirm on, an admin's join makes the plug-in send login_confirm to the
        // relay. The test keeps its id for the answer.
        String id = field(await("[relay <-] {\"t\":\"login_confirm\"", 5), "id");
        // Until the login is confirmed, the command is refused with a prompt to confirm first.
        server.as("Admin", "galtevik kod");
        await("[to Admin] Najpierw potwierdź logowanie", 5);
        // An ok status with the same id unlocks Admin.
        server.line("relay {\"t\":\"login_confirm_result\",\"id\":\"" + id + "\",\"status\":\"ok\"}");
        await("[to Admin] Logowanie potwierdzone w launcherze", 5);

        server.join("Boss", true);
        // Boss's request is found by name, because the login_confirm text used for Admin would
        // also match Admin's earlier line.
        id = field(await("\"name\":\"Boss\"", 5), "id");
        // A denied status kicks the player.
        server.line("relay {\"t\":\"login_confirm_result\",\"id\":\"" + id + "\",\"status\":\"denied\"}");
        await("[kick Boss] Logowanie odrzucone w launcherze", 5);
    }

    @Test
    void discordCommandGetsConfirmation() throws IOException {
        start("");
        server.join("Admin", true);
        server.as("Admin", "galtevik discord");
        // galtevik discord sends server_admin with the player's uuid. The confirming reply must
        // echo that uuid.
        String uuid = field(await("[relay <-] {\"t\":\"server_admin\"", 5), "uuid");
        server.line("relay {\"t\":\"server_admin_ok\",\"uuid\":\"" + uuid + "\",\"linked\":true}");
        await("[to Admin] Gotowe: jesteś zapisany jako administracja", 5);
    }

    @Test
    void listingVerifyTokenComesBackInPingMotd() throws IOException {
        start("");
        server.line("relay {\"t\":\"listing_verify\",\"token\":\"abcdef12\"}");
        // Messages are handled in order: once the result is logged, the token is known.
        server.line("relay {\"t\":\"listing_result\",\"ok\":true,\"address\":\"mc.example.org\"}");
        await("Adres mc.example.org potwierdzony", 5);
        // Pinging a host whose first label is the token returns "galtevik-verify " plus the token
        // as the MOTD.
        assertEquals("galtevik-verify abcdef12", server.ping("abcdef12.mc.example.org"));
    }
}
