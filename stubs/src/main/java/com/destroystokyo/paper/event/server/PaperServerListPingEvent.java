// Stand-in for the Paper API type com.destroystokyo.paper.event.server.PaperServerListPingEvent (GalteVik's stand-in server, not Paper).
package com.destroystokyo.paper.event.server;

import com.destroystokyo.paper.network.StatusClient;
import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable in this stub, unlike Paper's event, which implements Cancellable.
 */
public class PaperServerListPingEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final StatusClient client;
    private Component motd;

    public PaperServerListPingEvent(InetSocketAddress virtualHost, Component motd) {
        this.client = () -> virtualHost;
        this.motd = motd;
    }

    public StatusClient getClient() { return client; }

    public Component motd() { return motd; }

    public void motd(Component motd) { this.motd = motd; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
