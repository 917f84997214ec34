/*
 * Tests freeze, replay and player notes by sending admin actions as client JSON and reading the
 * replies, with Bob moved by console lines. The freeze test sends one message twice to turn
 * freezing on and then off. The notes test stops the server and starts it again on the same
 * directory to show that notes persist.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J6 freeze, J7 replay, J9 player notes - through the stand-in server. */
class FreezeReplayNotesTest {

    @TempDir
    Path dir;

    @Test
    void freezeRefusesMovesUntilToggledOff() throws Exception {
        StandinServer server = Clients.start(dir, "");
        try {
            server.join("Admin", true);
            Player bob = server.join("Bob", false);
            // This same message both freezes and unfreezes, depending on Bob's current state.
            String freeze = "{\"t\":\"action\",\"action\":\"freeze\",\"target\":\"" + bob.getUniqueId() + "\"}";
            // A move of 5 blocks along x from this position should be refused while Bob is frozen
            // and accepted afterwards.
            double x = bob.getLocation().getX();

            server.send("Admin", freeze);
            assertTrue(Clients.message(server, "Admin", "action_result").get("ok").getAsBoolean());
            server.line("move Bob " + (x + 5) + " 64 0");
            assertEquals(x, bob.getLocation().getX());

            // The output is cleared so the second action_result is not taken from the first one
            // still in the output.
            server.clearOutput();
            server.send("Admin", freeze);
            Clients.message(server, "Admin", "action_result");
            server.line("move Bob " + (x + 5) + " 64 0");
            assertEquals(x + 5, bob.getLocation().getX());
        } finally {
            server.stop();
        }
    }

    @Test
    void replayOfPlayerWhoWalkedAndQuitReachesAdmin() throws Exception {
        StandinServer server = Clients.start(dir, "");
        try {
            server.join("Admin", true);
            Player bob = server.join("Bob", false);
            // Two moves 10 ticks apart give the replay more than one frame; Bob quits before the
            // admin asks.
            server.line("move Bob 5 64 5");
            server.tick(10);
            server.line("move Bob 8 64 8");
            server.quit("Bob");

            server.send("Admin", "{\"t\":\"action\",\"action\":\"replay\",\"target\":\"" + bob.getUniqueId() + "\"}");
            JsonObject replay = Clients.message(server, "Admin", "replay");
            JsonArray frames = replay.getAsJsonArray("frames");
            assertEquals("Bob", replay.get("name").getAsString());
            // The last frame holds the last position, x = 8.
            assertEquals(8.0, frames.get(frames.size() - 1).getAsJsonObject().get("x").getAsDouble());
        } finally {
            server.stop();
        }
    }

    @Test
    void notesAreAddedListedAndRemovedAcrossRestart() throws Exception {
        StandinServer server = Clients.start(dir, "");
        String target;
        try {
            server.join("Admin", true);
            target = server.join("Bob", false).getUniqueId().toString();
            // Adding a note is answered with the target's notes list.
            server.send("Admin", "{\"t\":\"note_add\",\"target\":\"" + target + "\",\"text\":\"Podejrzany o X-ray\"}");
            Clients.message(server, "Admin", "notes");
        } finally {
            server.stop();
        }
        // After stop, the note also appears as a NOTE entry in staff-actions.jsonl.
        assertTrue(Files.readString(dir.resolve("plugins/GalteVik/staff-actions.jsonl")).contains("\"NOTE\""));

        // The server starts again on the same directory, so the note must be read back from
        // storage.
        server = StandinServer.start(dir);
        try {
            server.join("Admin", true);
            server.send("Admin", "{\"t\":\"notes\",\"target\":\"" + target + "\"}");
            JsonArray list = Clients.message(server, "Admin", "notes").getAsJsonArray("list");
            assertEquals("Podejrzany o X-ray", list.get(0).getAsJsonObject().get("text").getAsString());

            // The output is cleared so the list sent after removal is read, not the earlier
            // listing.
            server.clearOutput();
            // The id for removal is taken from the listing.
            String id = list.get(0).getAsJsonObject().get("id").getAsString();
            server.send("Admin", "{\"t\":\"note_remove\",\"target\":\"" + target + "\",\"id\":\"" + id + "\"}");
            assertEquals(0, Clients.message(server, "Admin", "notes").getAsJsonArray("list").size());
        } finally {
            server.stop();
        }
    }
}
