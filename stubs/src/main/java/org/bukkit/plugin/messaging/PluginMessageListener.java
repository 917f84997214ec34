// Stand-in for the Paper API type org.bukkit.plugin.messaging.PluginMessageListener (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
