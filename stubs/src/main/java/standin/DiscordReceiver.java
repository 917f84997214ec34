// Stand-in for a Discord webhook (GalteVik's stand-in server, not Discord): prints each post as [discord] {json}.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import org.bukkit.Bukkit;

/** An HTTP server on this machine; every request body is printed through the running stand-in server. */
public final class DiscordReceiver {
    private final HttpServer http;

    private DiscordReceiver(HttpServer http) { this.http = http; }

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public static DiscordReceiver start(int port) {
        return new DiscordReceiver(WebStandins.serve(port, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Bukkit.getServer().print("[discord] " + body);
            exchange.sendResponseHeaders(204, -1); // Discord answers a webhook post with 204 No Content
            exchange.close();
        }));
    }

    /** The address for discord.webhook. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/webhook"; }

    public void stop() { http.stop(0); }
}
