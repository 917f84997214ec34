// Stand-in for the Paper API type org.bukkit.plugin.messaging.Messenger (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in channels: incoming listeners and the outgoing channels each plug-in registered. */
public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private record Outgoing(Plugin plugin, String channel) {}

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final List<Outgoing> outgoing = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(new Outgoing(plugin, channel)); }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(o -> o.plugin() == plugin); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin() == plugin); }

    /** Stand-in: a client's message on a channel reaches every listener of that channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming i : incoming)
            if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, source, message);
    }
}
