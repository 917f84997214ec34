package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayStandin;
import standin.StandinServer;

/** J37 link, J24 J31-J36 through the relay, J26 discord, J27 admin confirm, J38 listing - with the relay stand-in. */
class RelayTest {

    @TempDir
    Path dir;
    RelayStandin relay;
    StandinServer server;

    private void start(String config) throws IOException {
        relay = RelayStandin.start(0);
        server = Clients.start(dir, "network:\n  url: " + relay.url() + "\n" + config);
        await("[relay <-] {\"t\":\"status\"", 5);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        relay.stop();
    }

    private String await(String text, int seconds) {
        return server.await(l -> l.contains(text), Duration.ofSeconds(seconds));
    }

    /** The field of the JSON the plug-in sent to the relay. */
    private static String field(String line, String name) {
        return JsonParser.parseString(line.substring(line.indexOf("] ") + 2)).getAsJsonObject().get(name).getAsString();
    }

    @Test
    void connectsSendsStatusAndReconnectsAfterRelayRestart() throws IOException {
        start("");
        int port = relay.getPort();
        relay.stop();
        server.clearOutput();
        relay = RelayStandin.start(port);
        await("[relay <-] {\"t\":\"status\"", 15);
    }

    @Test
    void everyRelayPayloadTypeGetsRelayReply() throws IOException {
        // console_history and files_list answer the same whatever the JVM working folder holds.
        start("console:\n  enabled: true\nfiles:\n  enabled: true\n");
        String uuid = server.join("Admin", true).getUniqueId().toString();
        String[] types = {"lp_ping", "reports_list", "staffchat_history", "console_history", "files_list",
                "server_history", "staff_stats", "audit_list", "chat_history", "map_worlds"};
        for (int i = 0; i < types.length; i++) {
            server.line("relay {\"t\":\"relay\",\"conn\":" + i + ",\"req\":\"" + types[i] + "\",\"user\":{\"uuid\":\""
                    + uuid + "\",\"name\":\"Admin\",\"verified\":true},\"payload\":{\"t\":\"" + types[i] + "\"}}");
        }
        for (String type : types) {
            String reply = server.await(l -> l.startsWith("[relay <-] {\"t\":\"relay_reply\"")
                    && l.contains("\"req\":\"" + type + "\""), Duration.ofSeconds(5));
            // A refusal or failure would come back as an action_result.
            assertNotEquals("action_result", JsonParser.parseString(reply.substring(11)).getAsJsonObject()
                    .getAsJsonObject("payload").get("t").getAsString(), reply);
        }
    }

    @Test
    void adminIsLockedUntilConfirmedAndKickedOnDenied() throws IOException {
        start("admin-confirm:\n  enabled: true\n");
        server.join("Admin", true);
        String id = field(await("[relay <-] {\"t\":\"login_confirm\"", 5), "id");
        server.as("Admin", "galtevik kod");
        await("[to Admin] Najpierw potwierdź logowanie", 5);
        server.line("relay {\"t\":\"login_confirm_result\",\"id\":\"" + id + "\",\"status\":\"ok\"}");
        await("[to Admin] Logowanie potwierdzone w launcherze", 5);

        server.join("Boss", true);
        id = field(await("\"name\":\"Boss\"", 5), "id");
        server.line("relay {\"t\":\"login_confirm_result\",\"id\":\"" + id + "\",\"status\":\"denied\"}");
        await("[kick Boss] Logowanie odrzucone w launcherze", 5);
    }

    @Test
    void discordCommandGetsConfirmation() throws IOException {
        start("");
        server.join("Admin", true);
        server.as("Admin", "galtevik discord");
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
        assertEquals("galtevik-verify abcdef12", server.ping("abcdef12.mc.example.org"));
    }
}
