/*
 * Checks the skin command against a MojangStandin whose one URL serves both the profile lookup and
 * the session server. After the command, A's profile carries a textures property whose Base64 JSON
 * names the premium account. An unknown nick gets a not-found message instead.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MojangStandin;
import standin.StandinServer;

/** J30 skins - /skorka NICK through the Mojang stand-in. */
class SkinTest {

    @TempDir
    Path dir;

    @Test
    void skorkaGivesThePremiumAccountsSkin() throws Exception {
        MojangStandin mojang = MojangStandin.start(0);
        StandinServer server = Clients.start(dir, "skins:\n  mojang-api: "
                + mojang.url() + "\n  session-server: " + mojang.url() + "\n");
        try {
            server.line("premium Notch");
            Player a = server.join("A", true);
            server.as("A", "skorka Notch");
            // The line must be a message to A, so the same text elsewhere in the output does not
            // count.
            server.await(l -> l.startsWith("[to A] ") && l.contains("Ustawiono skórkę gracza §fNotch"), Duration.ofSeconds(5));
            String textures = a.getPlayerProfile().getProperties().stream()
                    .filter(p -> p.getName().equals("textures")).findFirst().orElseThrow().getValue();
            // The textures value is Base64-encoded JSON. Decoding it shows which account the skin
            // came from.
            assertTrue(new String(Base64.getDecoder().decode(textures), StandardCharsets.UTF_8)
                    .contains("\"profileName\":\"Notch\""));
            server.as("A", "skorka Nobody");
            server.await(l -> l.startsWith("[to A] ") && l.contains("Nie znaleziono konta premium o nicku §fNobody"), Duration.ofSeconds(5));
        } finally {
            // Both are stopped in finally, so a failed assertion still frees the ports.
            server.stop();
            mojang.stop();
        }
    }
}
