package dev.galtevik.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.StandinServer;

/** What the tests share: the stand-in server started with a config, the plug-in's messages to a player's client. */
class Clients {

    /** Writes workDir/plugins/GalteVik/config.yml with this YAML, then starts the server with these stand-in plug-ins. */
    static StandinServer start(Path dir, String config, String... standinPlugins) throws IOException {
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
}
