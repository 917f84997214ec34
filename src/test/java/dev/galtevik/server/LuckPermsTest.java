/*
 * Tests rank and group handling through a LuckPerms plug-in whose groups, track and users are
 * seeded from standin.yml before start. The first test builds a vip group through panel messages,
 * gives it to B before B ever joins, then moves B along the staff track. The second starts a relay
 * receiver and checks the ping answer for a known admin and an unknown name. stop also shuts the
 * relay down when a test started one.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayStandin;
import standin.StandinServer;

/** J16 and the LuckPerms branches of J2, J4, J37 - with the LuckPerms stand-in (groups seeded from standin.yml). */
class LuckPermsTest {

    @TempDir
    Path dir;
    StandinServer server;
    RelayStandin relay;

    private void start(String network) throws Exception {
        Files.createDirectories(dir.resolve("plugins/LuckPerms"));
        // Admin gets its rights only from the owner group, which has weight 100; the staff track
        // runs helper then vip, and vip is not seeded but created by the test.
        Files.writeString(dir.resolve("plugins/LuckPerms/standin.yml"), """
                groups:
                  owner: {weight: 100, permissions: [galtevik.admin.luckperms, galtevik.admin.playerinfo]}
                  helper: {weight: 5}
                tracks:
                  staff: [helper, vip]
                users:
                  Admin: [owner]
                """);
        server = Clients.start(dir, network, "LuckPerms");
    }

    @AfterEach
    void stop() {
        if (server != null && !server.isStopped()) server.stop();
        // Only the relay test starts a relay, so it may be null here.
        if (relay != null) relay.stop();
    }

    private static String uuid(String name) {
        // This is the offline-mode UUID for a name, so B can be addressed before B ever joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void panelGroupGivesRankAndTrackMovesIt() throws Exception {
        start("");
        // Admin joins without op, so access to the panel comes from the owner group's permissions.
        Clients.client(server, "Admin", false);
        // The group is created as "VIP" and addressed as "vip" from here on, and the listing shows
        // it under the name vip.
        server.send("Admin", "{\"t\":\"lp_group_action\",\"action\":\"create\",\"name\":\"VIP\"}");
        server.send("Admin", "{\"t\":\"lp_group_action\",\"action\":\"set_weight\",\"name\":\"vip\",\"number\":10}");
        server.send("Admin", "{\"t\":\"lp_group_action\",\"action\":\"set_prefix\",\"name\":\"vip\",\"text\":\"&a[VIP] \"}");
        // Waiting for the prefix confirmation makes sure all three actions are done before the
        // listing is asked for.
        server.await(l -> l.contains("Prefiks vip: &a[VIP]"), Duration.ofSeconds(5));
        server.clearOutput();
        server.send("Admin", "{\"t\":\"lp_groups\"}");
        server.send("Admin", "{\"t\":\"lp_group\",\"name\":\"vip\"}");
        // Both requests were sent before either reply is read, so each reply is picked out by its
        // type.
        assertTrue(Clients.message(server, "Admin", "lp_groups").toString()
                .contains("{\"name\":\"vip\",\"display\":\"vip\",\"weight\":10,\"prefix\":\"&a[VIP] \",\"manageable\":true}"));
        JsonObject group = Clients.message(server, "Admin", "lp_group");
        assertEquals(10, group.get("weight").getAsInt());
        assertEquals("&a[VIP] ", group.get("prefix").getAsString());

        // B, not yet seen, gets vip; on joining, B's welcome and the users list carry the rank.
        server.send("Admin", "{\"t\":\"lp_user_action\",\"action\":\"add\",\"group\":\"vip\",\"uuid\":\"" + uuid("B") + "\"}");
        // The grant has no duration, so it is logged as permanent.
        server.await(l -> l.contains("Nadano " + uuid("B") + " rangę vip na stałe"), Duration.ofSeconds(5));
        Clients.client(server, "B", false);
        assertEquals("VIP", Clients.message(server, "B", "welcome").getAsJsonObject("self").getAsJsonObject("rank")
                .get("name").getAsString());
        assertTrue(Clients.message(server, "B", "users").toString()
                .contains(uuid("B") + "\",\"staff\":false,\"rank\":{\"name\":\"VIP\""));
        server.send("Admin", "{\"t\":\"player_info\",\"uuid\":\"" + uuid("B") + "\"}");
        JsonObject info = Clients.message(server, "Admin", "player_info");
        assertEquals("vip", info.get("rank").getAsString());
        assertEquals("&a[VIP] ", info.get("prefix").getAsString());

        // Demoting moves B from vip down to helper on the staff track.
        server.send("Admin", "{\"t\":\"lp_track\",\"track\":\"staff\",\"action\":\"demote\",\"uuid\":\"" + uuid("B") + "\"}");
        server.await(l -> l.contains("Degradacja B: vip → helper (staff)"), Duration.ofSeconds(5));
        // With no action given, the request promotes, here from helper back to vip.
        server.send("Admin", "{\"t\":\"lp_track\",\"track\":\"staff\",\"uuid\":\"" + uuid("B") + "\"}");
        server.await(l -> l.contains("Awans B: helper → vip (staff)"), Duration.ofSeconds(5));
        // vip is the top of the track, so a further promotion is refused.
        server.send("Admin", "{\"t\":\"lp_track\",\"track\":\"staff\",\"uuid\":\"" + uuid("B") + "\"}");
        server.await(l -> l.contains("Awans niemożliwa (staff)"), Duration.ofSeconds(5));
    }

    @Test
    void relayPingFromOfflineAdminFollowsLuckPerms() throws Exception {
        relay = RelayStandin.start(0);
        // With a network url the plugin connects to the relay and sends a status line first, which
        // is awaited.
        start("network:\n  url: " + relay.url() + "\n");
        server.await(l -> l.startsWith("[relay <-] {\"t\":\"status\""), Duration.ofSeconds(5));
        for (String name : new String[] {"Admin", "Nobody"}) {
            JsonObject pong = Clients.relay(server, name, "{\"t\":\"lp_ping\"}", "pong");
            // Only Admin, who is in the owner group though offline, gets full access; both names
            // see LuckPerms as present and the map as off.
            assertEquals(name.equals("Admin"), pong.get("full").getAsBoolean(), name);
            assertTrue(pong.get("luckperms").getAsBoolean());
            assertFalse(pong.get("map").getAsBoolean());
        }
    }
}
