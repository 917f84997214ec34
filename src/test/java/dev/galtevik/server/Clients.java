package dev.galtevik.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.bukkit.entity.Player;

import standin.StandinServer;

/** What the tests share: the stand-in server started with a config, the plug-in's messages to a player's client. */
class Clients {

    /**
     * Writes workDir/plugins/GalteVik/config.yml with this YAML, then starts the server with these stand-in plug-ins.
     * No test reaches an outside address: a YAML without network: or skins: gets the relay link and the premium
     * skin look-up at join turned off.
     */
    static StandinServer start(Path dir, String config, String... standinPlugins) throws IOException {
        if (!config.matches("(?s)(.*\n)?network:.*")) config += "network:\n  enabled: false\n";
        if (!config.matches("(?s)(.*\n)?skins:.*")) config += "skins:\n  auto-premium: false\n";
        Files.createDirectories(dir.resolve("plugins/GalteVik"));
        Files.writeString(dir.resolve("plugins/GalteVik/config.yml"), config);
        return StandinServer.start(dir, standinPlugins);
    }

    /** Waits (5 s) for a printed message of this type to the player on galtevik:main and returns its JSON. */
    static JsonObject message(StandinServer server, String player, String type) {
        String line = server.await(l -> l.startsWith("[" + player + " <- galtevik:main] {\"t\":\"" + type + "\""),
                Duration.ofSeconds(5));
        return JsonParser.parseString(line.substring(line.indexOf("] ") + 2)).getAsJsonObject();
    }

    /** NAME joins and its client says hello; returns the player once the welcome came. */
    static Player client(StandinServer server, String name, boolean op) {
        Player player = server.join(name, op);
        server.send(name, "{\"t\":\"hello\",\"v\":\"1.0\"}");
        message(server, name, "welcome");
        return player;
    }

    /** NAME's client sends JSON; returns the first reply of that type printed from now on. */
    static JsonObject ask(StandinServer server, String name, String json, String type) {
        server.clearOutput();
        server.send(name, json);
        return message(server, name, type);
    }

    /** The relay stand-in brings NAME's launcher request; returns the payload of the first relay_reply of that type. */
    static JsonObject relay(StandinServer server, String name, String payload, String type) {
        server.clearOutput();
        server.line("relay {\"t\":\"relay\",\"conn\":1,\"req\":\"r\",\"user\":{\"uuid\":\"" + UUID.randomUUID()
                + "\",\"name\":\"" + name + "\",\"verified\":true},\"payload\":" + payload + "}");
        String line = server.await(l -> l.startsWith("[relay <-] {\"t\":\"relay_reply\"")
                && l.contains("\"payload\":{\"t\":\"" + type + "\""), Duration.ofSeconds(5));
        return JsonParser.parseString(line.substring(11)).getAsJsonObject().getAsJsonObject("payload");
    }
}
