/*
 * Runs the plugin on a StandinServer that is started before each test and stopped after it, then
 * drives it as a player's client or as the console would. Each test sends client JSON or commands
 * and reads the replies through the Clients helpers or server.await on printed lines. Two tests
 * stop the server themselves, and one replaces it with a server started on its own config.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.galtevik.server.api.GalteVikApi;
import dev.galtevik.server.api.Gui;
import dev.galtevik.server.api.HudElement;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J1-J4, J17, J20, J21, J25, J26 - the plug-in on the stand-in server, as a player or the console reaches it. */
class CoreJobsTest {

    @TempDir
    Path dir;
    StandinServer server;

    @BeforeEach
    void start() throws Exception {
        // An empty config gets only what Clients.start appends, so the network link and the
        // premium skin look-up stay off.
        server = Clients.start(dir, "");
    }

    @AfterEach
    void stop() {
        // Some tests stop the server themselves, so stop is skipped when it has already happened.
        if (!server.isStopped()) server.stop();
    }

    @Test
    void enablesAndDisables() {
        // The API is checked only after the ready line; "brak" appears because no LuckPerms
        // plug-in is loaded here.
        server.await(l -> l.contains("[GalteVik] GalteVik gotowy (LuckPerms: brak)"), Duration.ofSeconds(5));
        assertNotNull(GalteVikApi.get());
        server.stop();
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("GalteVik"));
        // After disable the API handle is gone, so code holding GalteVikApi must not use it past a
        // stop.
        assertEquals(null, GalteVikApi.get());
    }

    @Test
    void helloBringsWelcomeWithRankAndUsersList() {
        server.join("A", true);
        // The cape sent in hello comes back in this player's entry of the users list.
        server.send("A", "{\"t\":\"hello\",\"v\":\"1.0\",\"cape\":\"red_cape\"}");
        JsonObject welcome = Clients.message(server, "A", "welcome");
        assertEquals("OP", welcome.getAsJsonObject("self").getAsJsonObject("rank").get("name").getAsString());
        assertTrue(welcome.getAsJsonObject("perms").get("staff").getAsBoolean());
        // A is the only player, so the list's first entry is A.
        JsonObject user = Clients.message(server, "A", "users").getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("red_cape", user.get("cape").getAsString());
    }

    @Test
    void rankComesFromPermissionNodeWithoutLuckPerms() {
        server.join("B", false);
        // With only the node galtevik.rank.senior_mod.gold, the rank name becomes "senior mod" and
        // the colour becomes #FFAA00, as asserted below.
        server.perm("B", "galtevik.rank.senior_mod.gold", true);
        server.send("B", "{\"t\":\"hello\",\"v\":\"1.0\"}");
        JsonObject rank = Clients.message(server, "B", "welcome").getAsJsonObject("self").getAsJsonObject("rank");
        assertEquals("senior mod", rank.get("name").getAsString());
        assertEquals("#FFAA00", rank.get("color").getAsString());
    }

    @Test
    void giveRunsOnlyForClientUsers() {
        Player a = server.join("A", true);
        // Before its hello, A's command is not run, even after one tick.
        server.send("A", "{\"t\":\"command\",\"cmd\":\"give A diamond\"}");
        server.tick(1);
        assertFalse(a.getInventory().contains(Material.DIAMOND));
        // After the hello and welcome, the same command gives the diamond, and the test checks
        // this straight after sending it.
        Clients.client(server, "A", true);
        server.send("A", "{\"t\":\"command\",\"cmd\":\"give A diamond\"}");
        assertTrue(a.getInventory().contains(Material.DIAMOND));
    }

    @Test
    void playerPanelShowsIpOnlyWithPermission() {
        Player b = Clients.client(server, "B", false);
        // galtevik.admin.panel alone lists players without their ip; galtevik.admin.ip adds the
        // field.
        server.perm("B", "galtevik.admin.panel", true);
        server.send("B", "{\"t\":\"players\"}");
        assertFalse(Clients.message(server, "B", "players").getAsJsonArray("players").get(0).getAsJsonObject().has("ip"));
        server.perm("B", "galtevik.admin.ip", true);
        // Clients.ask clears the output first, so this reads the second players reply and not the
        // first.
        assertTrue(Clients.ask(server, "B", "{\"t\":\"players\"}", "players").getAsJsonArray("players").get(0)
                .getAsJsonObject().has("ip"));
        Clients.client(server, "A", true);
        server.send("A", "{\"t\":\"player_info\",\"uuid\":\"" + b.getUniqueId() + "\"}");
        assertEquals("B", Clients.message(server, "A", "player_info").get("name").getAsString());
    }

    @Test
    void apiDrivesHudGuiAndToastOfClientUsers() {
        Player a = Clients.client(server, "A", false);
        GalteVikApi api = GalteVikApi.get();
        assertTrue(api.hasGalteVik(a));
        // The & codes become § codes, so "&dTytuł" arrives as "§dTytuł".
        api.toast(a, "&dTytuł", "tekst");
        assertEquals("§dTytuł", Clients.message(server, "A", "toast").get("title").getAsString());
        api.showHud(a, HudElement.builder("hud").title("&aHUD").build());
        Clients.message(server, "A", "hud_set");
        List<String> clicked = new ArrayList<>();
        api.openGui(a, Gui.builder("panel", "Panel").row(Gui.button("ok", "OK"))
                .onClick("ok", click -> clicked.add(click.player().getName())).build());
        Clients.message(server, "A", "gui_open");
        server.send("A", "{\"t\":\"gui_action\",\"gui\":\"panel\",\"button\":\"ok\"}");
        assertEquals(List.of("A"), clicked);
    }

    @Test
    void demoShowsToastHudAndGui() {
        Clients.client(server, "A", true);
        server.as("A", "galtevik demo");
        Clients.message(server, "A", "toast");
        Clients.message(server, "A", "hud_set");
        Clients.message(server, "A", "gui_open");
    }

    @Test
    void statusAndRestartCountdownKickAndStop() {
        Clients.client(server, "A", true);
        server.console("galtevik");
        // The status line shows the version 1.0.0 and one player with the client, namely A.
        server.await(l -> l.contains("GalteVik 1.0.0 - gracze z klientem: 1"), Duration.ofSeconds(5));
        server.console("galtevik restart 1");
        // "0:5" is a prefix, so any countdown value from 0:50 to 0:59 matches.
        server.await(l -> l.startsWith("[bar A] Restart serwera za 0:5"), Duration.ofSeconds(5));
        // The countdown runs on the wall clock: the kick comes a minute later.
        server.await(l -> l.startsWith("[kick A] Restart serwera"), Duration.ofSeconds(75));
        // The 40 ticks after the kick let the server finish stopping.
        server.tick(40);
        assertTrue(server.isStopped());
    }

    @Test
    void dailyRestartStillRunsWhenALagSkipsItsLastSecond() throws Exception {
        server.stop();
        // The restart is set 4 seconds ahead at whole-second precision; the server is started
        // again because the schedule comes from the config.
        server = Clients.start(dir, "scheduler:\n  restarts: [\"" + LocalTime.now().plusSeconds(4).withNano(0) + "\"]\n");
        server.join("A", false);
        server.await(l -> l.startsWith("[bar A] Restart serwera za 0:01"), Duration.ofSeconds(10));
        // The sleep lets the planned second pass with no tick, and the kick must still follow.
        Thread.sleep(2500); // no tick runs across the restart time
        server.await(l -> l.startsWith("[kick A] Restart serwera"), Duration.ofSeconds(5));
    }
}
