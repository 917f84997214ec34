// Stand-in for the GalteVik Network relay (GalteVik's stand-in server, not the real relay): a WebSocket server here.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Accepts the plug-in's connection (network.url + ?role=server&id=..&secret=..&name=..), prints every message it
 * gets as {@code [relay <-] {json}} and sends what the console's {@code relay JSON} line gives it. Answers nothing.
 */
public final class RelayStandin extends WebSocketServer {
    private static volatile RelayStandin current;
    private final CountDownLatch started = new CountDownLatch(1);

    private RelayStandin(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Listens on 127.0.0.1:port (0 = a free port); the console's relay line sends through the last one started. */
    public static RelayStandin start(int port) {
        RelayStandin relay = new RelayStandin(port);
        relay.start();
        try {
            if (!relay.started.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("Relay stand-in: no port " + port);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        current = relay;
        return relay;
    }

    /** The console's {@code relay JSON}: sent to every connected server. */
    static void relay(String json) {
        RelayStandin relay = current;
        if (relay == null) Bukkit.getServer().log(Level.WARNING, "Relay stand-in is not running");
        else relay.broadcast(json);
    }

    /** The address for network.url. */
    public String url() { return "ws://127.0.0.1:" + getPort() + "/"; }

    @Override
    public void stop() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Bukkit.getServer().log(Level.INFO, "Relay stand-in: connected " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) { Bukkit.getServer().print("[relay <-] " + message); }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onError(WebSocket conn, Exception e) {
        Bukkit.getServer().log(Level.WARNING, "Relay stand-in: " + e);
    }
}
