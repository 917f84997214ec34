/*
 * Checks the Discord webhook posts and the update check against local HTTP receivers started on
 * port 0. The Discord test triggers events one after another and awaits each printed post before
 * the next; it checks the shutdown post only after stop. The update test serves 99.0, which is
 * newer than the running version.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordReceiver;
import standin.StandinServer;
import standin.UpdateServer;

/** J39 Discord posts, J40 update check - through the stand-in server and its web stand-ins. */
class DiscordUpdateTest {

    @TempDir
    Path dir;

    /**
     * This matches the first line that starts with the prefix and contains the text, failing after
     * 5 seconds.
     */
    private static void await(StandinServer server, String prefix, String text) {
        server.await(l -> l.startsWith(prefix) && l.contains(text), Duration.ofSeconds(5));
    }

    @Test
    void startBanReportRestartAndStopArePostedToDiscord() throws IOException {
        DiscordReceiver discord = DiscordReceiver.start(0);
        // The webhook points at the local receiver, whose posts show up as "[discord] " lines.
        StandinServer server = Clients.start(dir, "discord:\n  webhook: " + discord.url() + "\n");
        try {
            await(server, "[discord] ", "Serwer wystartował");
            server.join("Admin", true);
            Player bob = server.join("Bob", false);
            server.send("Admin", "{\"t\":\"action\",\"action\":\"ban\",\"target\":\"" + bob.getUniqueId()
                    + "\",\"reason\":\"Cheaty\"}");
            // A ban without a duration is posted as "na zawsze".
            await(server, "[discord] ", "**BAN** Bob na zawsze przez Admin - Cheaty");
            Player carl = server.join("Carl", false);
            server.as("Carl", "report Admin spam");
            // Carl's report is the first in a fresh directory, so it gets #1.
            await(server, "[discord] ", "Zgłoszenie #1: Carl → Admin - spam");
            server.send("Admin", "{\"t\":\"action\",\"action\":\"kick\",\"target\":\"" + carl.getUniqueId()
                    + "\",\"reason\":\"Spam\"}");
            await(server, "[discord] ", "**KICK** Carl przez Admin - Spam");
            server.console("galtevik restart 5");
            await(server, "[discord] ", "Restart za 5 min");
        } finally {
            server.stop();
            discord.stop();
        }
        // The shutdown post is sent during stop, so it is checked in the collected output
        // afterwards.
        assertTrue(server.output().stream().anyMatch(l -> l.startsWith("[discord] ") && l.contains("Serwer został wyłączony")));
    }

    @Test
    void newerVersionIsLoggedAndToldToStaffOnJoin() throws IOException {
        // The server answers 99.0, which is newer than 1.0.0 part by part.
        UpdateServer updates = UpdateServer.start(0, "99.0");
        StandinServer server = Clients.start(dir, "updates:\n  url: " + updates.url() + "\n");
        try {
            await(server, "[", "Dostępna jest nowa wersja GalteVik: 99.0");
            // Admin joins as an op and gets the staff notice that is sent on join.
            server.join("Admin", true);
            await(server, "[to Admin] ", "nowa wersja 99.0");
        } finally {
            server.stop();
            updates.stop();
        }
    }
}
