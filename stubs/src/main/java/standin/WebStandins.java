// Stand-in server extension (GalteVik's stand-in server, not Paper): starts the Discord receiver and the update server in run mode.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * stubs/run.sh starts them by system properties: standin.discord.port, and standin.update.port with
 * standin.update.version. Tests leave these unset and start DiscordReceiver / UpdateServer themselves.
 */
public final class WebStandins implements Extension {
    @Override
    public void register(StandinServer server) {
        Integer discord = Integer.getInteger("standin.discord.port");
        if (discord != null) server.log(Level.INFO, "Discord receiver: " + DiscordReceiver.start(discord).url());
        Integer update = Integer.getInteger("standin.update.port");
        if (update != null) server.log(Level.INFO, "Update server: "
                + UpdateServer.start(update, System.getProperty("standin.update.version", "1.0.0")).url());
    }

    /** The HTTP stand-ins' server (Discord, updates, Mojang): started on 127.0.0.1:port (0 = a free port), every path to handler. */
    static HttpServer serve(int port, HttpHandler handler) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", handler);
            http.start();
            return http;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
