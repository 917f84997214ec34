// Stand-in for Mojang's profile and session services (GalteVik's stand-in server, not Mojang): HTTP on this machine.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Bukkit;

/**
 * Answers /users/profiles/minecraft/NAME and /session/minecraft/profile/ID for the accounts made by the console's
 * {@code premium NAME} line; the textures property is generated (base64 JSON, unsigned). Other names get 404.
 */
public final class MojangStandin {
    private static final Map<String, String> PREMIUM = new ConcurrentHashMap<>(); // id -> name
    private final HttpServer http;

    private MojangStandin(HttpServer http) { this.http = http; }

    /** The console's {@code premium NAME}: makes a premium account. */
    static void premium(String name) {
        PREMIUM.put(id(name), name);
        Bukkit.getServer().log(Level.INFO, "Mojang stand-in: premium account " + name + " (" + id(name) + ")");
    }

    private static String id(String name) {
        return UUID.nameUUIDFromBytes(("Premium:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }

    /** The textures property value (base64 JSON) of a premium account, or null for an unknown name. */
    static String textures(String name, String base) {
        String id = id(name);
        name = PREMIUM.get(id);
        if (name == null) return null;
        JsonObject skin = new JsonObject();
        skin.addProperty("url", base + "/texture/" + id);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", id);
        value.addProperty("profileName", name);
        value.add("textures", textures);
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public static MojangStandin start(int port) {
        return new MojangStandin(WebStandins.serve(port, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String id = path.startsWith("/users/profiles/minecraft/")
                    ? id(path.substring(path.lastIndexOf('/') + 1)) : path.substring(path.lastIndexOf('/') + 1);
            String name = PREMIUM.get(id);
            JsonObject out = new JsonObject();
            if (name != null) {
                out.addProperty("id", id);
                out.addProperty("name", name);
            }
            if (name != null && path.startsWith("/session/minecraft/profile/")) {
                JsonObject property = new JsonObject();
                property.addProperty("name", "textures");
                property.addProperty("value", textures(name, "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
                JsonArray properties = new JsonArray();
                properties.add(property);
                out.add("properties", properties);
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(name != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
    }

    /** The address for skins.mojang-api and skins.session-server. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }
}
