// Stand-in for GalteVik's update address (GalteVik's stand-in server, not a real release server): answers the latest version.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;

/** An HTTP server on this machine that answers every GET with the version it was started with, as plain text. */
public final class UpdateServer {
    private final HttpServer http;

    private UpdateServer(HttpServer http) { this.http = http; }

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public static UpdateServer start(int port, String version) {
        byte[] body = version.getBytes(StandardCharsets.UTF_8);
        return new UpdateServer(WebStandins.serve(port, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
    }

    /** The address for updates.url. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/version"; }

    public void stop() { http.stop(0); }
}
