/*
 * Tests how the plugin hands work to other plug-ins loaded by name: Essentials or CMI for player
 * extras and mutes, LiteBans or LibertyBans for bans and mutes, Vault for the economy API and
 * SkinsRestorer for the skorka command. Each test starts its own server, acts as Admin through
 * client JSON or as a player through commands, and checks the plugin's replies and the players'
 * state. ask and extra wrap Clients.ask for Admin, and extra always waits for an action_result.
 */
package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.galtevik.server.api.GalteVikApi;

import java.nio.file.Path;
import java.time.Duration;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandinServer;

/** J18 Essentials/CMI, J19 ban plug-ins, J20 economy through Vault, J30 SkinsRestorer - stand-in plug-ins loaded by name. */
class PluginToolsTest {

    @TempDir
    Path dir;
    StandinServer server;

    @AfterEach
    void stop() {
        if (server != null && !server.isStopped()) server.stop();
    }

    private JsonObject ask(String json, String type) {
        return Clients.ask(server, "Admin", json, type);
    }

    private JsonObject extra(Player target, String action, String value) {
        return ask("{\"t\":\"extra\",\"target\":\"" + target.getUniqueId() + "\",\"action\":\"" + action
                + "\",\"value\":\"" + value + "\"}", "action_result");
    }

    @ParameterizedTest
    @ValueSource(strings = { "Essentials", "CMI" })
    void extraInfoShowsToolDataAndActionsAndMuteGoThroughIt(String plugin) throws Exception {
        server = Clients.start(dir, "", plugin);
        // CMI commands are reached as "cmi " and Essentials commands as "essentials:", and the
        // mute message must use the same prefix.
        String cmd = plugin.equals("CMI") ? "cmi " : "essentials:";
        Player admin = server.join("Admin", true);
        Player bob = server.join("Bob", false);
        // Bob stands at 30 70 30 when he sets the home, so the home action later must put Admin at
        // x = 30.
        server.line("move Bob 30 70 30");
        server.as("Bob", cmd + "sethome dom");
        server.as("Bob", cmd + "afk");
        server.as("Admin", cmd + "setjail paka");
        String info = "{\"t\":\"extra_info\",\"target\":\"" + bob.getUniqueId() + "\"}";
        JsonObject o = ask(info, "extra_info");
        assertEquals(plugin, o.get("plugin").getAsString());
        assertTrue(o.get("afk").getAsBoolean());
        assertEquals("dom", o.getAsJsonArray("homes").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("paka", o.getAsJsonArray("jails").get(0).getAsString());

        assertTrue(extra(bob, "nick", "Bobek").get("ok").getAsBoolean());
        extra(bob, "god", "");
        extra(bob, "fly", "");
        extra(bob, "money_give", "100");
        // A comma decimal is accepted: 100 minus 30.5 leaves the balance 69.50, as asserted below.
        extra(bob, "money_take", "30,5");
        extra(bob, "jail", "paka");
        o = ask(info, "extra_info");
        assertEquals("Bobek", o.get("nick").getAsString());
        assertTrue(o.get("god").getAsBoolean() && o.get("fly").getAsBoolean());
        assertEquals("69.50", o.get("balance").getAsString());
        assertEquals("paka", o.get("jail").getAsString());

        bob.damage(5);
        bob.setFoodLevel(3);
        extra(bob, "heal", "");
        extra(bob, "unjail", "");
        // Setting the balance to 5 is shown with two decimals as "5.00".
        extra(bob, "money_set", "5");
        // An empty value clears the nick, so the nick field is gone afterwards.
        extra(bob, "nick", "");
        o = ask(info, "extra_info");
        assertEquals(20.0, bob.getHealth());
        assertEquals(20, bob.getFoodLevel());
        assertFalse(o.has("jail") || o.has("nick"));
        assertEquals("5.00", o.get("balance").getAsString());

        // The home action teleports the admin who asked for it to Bob's home.
        extra(bob, "home", "dom");
        assertEquals(30, admin.getLocation().getBlockX());

        // The mute goes through the tool, and the reply names the plug-in and the command it ran.
        assertTrue(ask("{\"t\":\"action\",\"action\":\"mute\",\"target\":\"" + bob.getUniqueId() + "\",\"reason\":\"spam\"}",
                "action_result").get("message").getAsString().startsWith(plugin + ": /" + cmd + "mute Bob"));
        server.chat("Bob", "halo");
        assertTrue(ask(info, "extra_info").get("muted").getAsBoolean());
        assertTrue(server.output().stream().noneMatch(l -> l.contains("<Bob> halo")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "LiteBans", "LibertyBans" })
    void banAndMuteGoThroughBanPlugin(String plugin) throws Exception {
        // xray is a graduated ban reason, with 1d for the first ban and 7d for the next.
        server = Clients.start(dir, "reasons:\n  - {label: xray, type: ban, steps: [1d, 7d]}\n", plugin);
        server.join("Admin", true);
        Player bob = server.join("Bob", false);
        JsonObject r = ask("{\"t\":\"action\",\"action\":\"mute\",\"target\":\"" + bob.getUniqueId() + "\",\"reason\":\"spam\",\"duration\":\"1h\"}",
                "action_result");
        assertTrue(r.get("ok").getAsBoolean(), r.toString());
        server.chat("Bob", "halo");
        assertTrue(server.output().stream().noneMatch(l -> l.contains("<Bob> halo")));

        r = ask("{\"t\":\"action\",\"action\":\"ban\",\"target\":\"" + bob.getUniqueId() + "\",\"reason\":\"cheaty\",\"duration\":\"7d\"}",
                "action_result");
        // A timed ban is issued as a temporary ban in each plug-in's own command form.
        assertEquals(plugin + ": /" + (plugin.equals("LiteBans") ? "litebans:tempban" : "libertybans ban") + " Bob 7d cheaty",
                r.get("message").getAsString());
        assertTrue(server.output().stream().anyMatch(l -> l.startsWith("[kick Bob]")));
        // The banned Bob cannot join, so join returns null.
        assertNull(server.join("Bob", false));

        // Bob is offline: a graduated reason still counts his earlier bans, by name.
        for (String step : new String[] { "1d", "7d" })
            assertTrue(ask("{\"t\":\"action\",\"action\":\"ban\",\"target\":\"" + bob.getUniqueId() + "\",\"reason\":\"xray\"}",
                    "action_result").get("message").getAsString().endsWith(" Bob " + step + " xray"));
    }

    @Test
    void apiEconomyAnswersFromVault() throws Exception {
        server = Clients.start(dir, "", "Vault");
        Player bob = server.join("Bob", false);
        // The deposit goes straight through the Vault economy service, and the API must read back
        // 12.5.
        Bukkit.getServicesManager().load(Economy.class).depositPlayer(bob, 12.5);
        assertEquals(12.5, GalteVikApi.get().balance(bob));
        // The formatting comes from the Vault economy, here "$1,234.50".
        assertEquals("$1,234.50", GalteVikApi.get().formatMoney(1234.5));
        server.console("galtevik");
        server.await(l -> l.contains("Ekonomia (Vault, dla API GalteVik): StandinEconomy"), Duration.ofSeconds(5));
    }

    @Test
    void skorkaGoesToSkinsRestorer() throws Exception {
        server = Clients.start(dir, "", "SkinsRestorer");
        Player bob = server.join("Bob", false);
        // This console line registers a premium profile for Notch, so skorka can fetch its
        // textures.
        server.line("premium Notch");
        server.as("Bob", "skorka Notch");
        // The texture value is Base64 JSON, decoded below to check that it came from Notch's
        // profile.
        String textures = bob.getPlayerProfile().getProperties().iterator().next().getValue();
        assertTrue(new String(java.util.Base64.getDecoder().decode(textures)).contains("\"profileName\":\"Notch\""));
        server.as("Bob", "skorka reset");
        // Resetting removes the textures property altogether.
        assertFalse(bob.getPlayerProfile().hasProperty("textures"));
    }
}
