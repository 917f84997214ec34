/*
 * Exercises staff features with A as the staff client and Bob as a normal player, on a fresh
 * server per test set so that two warns mute. Requests go in as player commands or as JSON on A's
 * channel, and results are read from the output. There, "[to X]" lines are messages to a player
 * and "[kick X]" lines are kicks. act sends a punishment with the reason Spam and returns the
 * action_result.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J5 punishments, J10 reports, J11 duty, J12 staff chat, J23 waypoints - as staff reach them. */
class StaffJobsTest {

    @TempDir
    Path dir;
    StandinServer server;

    @BeforeEach
    void start() throws Exception {
        server = Clients.start(dir, "warns-to-mute: 2\n");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private boolean printed(String line) {
        // Two ticks let scheduled work post its messages. The check then scans the whole output
        // since the last clear, not only the new lines.
        server.tick(2);
        return server.output().contains(line);
    }

    private JsonObject act(String action, Player target) {
        return Clients.ask(server, "A", "{\"t\":\"action\",\"action\":\"" + action + "\",\"target\":\""
                + target.getUniqueId() + "\",\"reason\":\"Spam\"}", "action_result");
    }

    @Test
    void warnsMuteUntilUnmutedAndBanKeepsPlayerOut() {
        Clients.client(server, "A", true);
        Player bob = server.join("Bob", false);
        act("warn", bob);
        // The second warn reaches the warns-to-mute limit of 2, so Bob's next chat does not reach
        // A.
        assertTrue(act("warn", bob).get("ok").getAsBoolean());
        server.chat("Bob", "hej");
        assertFalse(printed("[to A] <Bob> hej"), "the second warn auto-mutes");
        act("unmute", bob);
        server.chat("Bob", "hej");
        // After the unmute, Bob's chat reaches A again.
        server.await(l -> l.equals("[to A] <Bob> hej"), Duration.ofSeconds(5));

        act("ban", bob);
        server.await(l -> l.startsWith("[kick Bob] Zostałeś zbanowany"), Duration.ofSeconds(5));
        // join returns null when the banned player is refused.
        assertNull(server.join("Bob", false));
        // The kick text carries the reason that act sent.
        assertTrue(server.output().stream().anyMatch(l -> l.startsWith("[kick Bob]") && l.contains("Powód: Spam")));
    }

    @Test
    void reportIsClaimedClosedAndReplyReachesReporterAtNextJoin() {
        Clients.client(server, "A", true);
        server.join("Bob", false);
        server.as("Bob", "report A latanie");
        // The report_new notice counts one open report.
        assertEquals(1, Clients.message(server, "A", "report_new").get("open").getAsInt());
        // Bob is offline when the report is closed, so the reply has to wait for his next join.
        server.quit("Bob");
        server.send("A", "{\"t\":\"report_action\",\"id\":1,\"action\":\"claim\"}");
        server.send("A", "{\"t\":\"report_action\",\"id\":1,\"action\":\"close\",\"reply\":\"Sprawdzone\"}");
        // Reading the reports message here separates the two report actions from Bob's rejoin.
        Clients.message(server, "A", "reports");
        server.join("Bob", false);
        assertTrue(printed("[to Bob] Odpowiedź administracji: Sprawdzone"));
    }

    @Test
    void offDutyStaffGetNoReports() {
        Clients.client(server, "A", true);
        server.join("Bob", false);
        // dyzur switches A off duty, as the printed notice confirms.
        server.as("A", "dyzur");
        assertTrue(printed("[to A] Jesteś poza dyżurem - zgłoszenia i alerty nie przychodzą."));
        server.as("Bob", "report A latanie");
        // While A is off duty, the report notice is not sent to A.
        assertFalse(printed("[to A] [Zgłoszenie #1] Bob → A: latanie  [TP]"));
        server.clearOutput();
        // The JSON duty toggle switches duty back on, and the duty reply confirms it.
        server.send("A", "{\"t\":\"duty\",\"toggle\":true}");
        assertTrue(Clients.message(server, "A", "duty").get("on").getAsBoolean());
    }

    @Test
    void staffChatReachesOnlyStaffAndRedirectsChat() {
        Clients.client(server, "A", true);
        server.join("Bob", false);
        // sc switches A's chat to staff chat, so A's plain chat goes only to staff.
        server.as("A", "sc");
        server.chat("A", "tajne");
        server.await(l -> l.equals("[to A] [Administracja] A: tajne"), Duration.ofSeconds(5));
        assertFalse(printed("[to Bob] <A> tajne"));
        assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[to Bob] [Administracja]")));
    }

    @Test
    void waypointsAreAddedAndRemovedForEveryone() {
        Clients.client(server, "A", true);
        // Clearing the output first leaves only what is sent after the add.
        server.clearOutput();
        server.send("A", "{\"t\":\"waypoint_add\",\"name\":\"Baza\",\"dim\":\"overworld\",\"x\":10,\"y\":64,\"z\":-5}");
        JsonObject point = Clients.message(server, "A", "waypoints").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("Baza", point.get("name").getAsString());
        // Cleared again, so the waypoints list read next is the one sent after the removal.
        server.clearOutput();
        server.send("A", "{\"t\":\"waypoint_remove\",\"id\":\"" + point.get("id").getAsString() + "\"}");
        assertEquals(0, Clients.message(server, "A", "waypoints").getAsJsonArray("list").size());
    }
}
