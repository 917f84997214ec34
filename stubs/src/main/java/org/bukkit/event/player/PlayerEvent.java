// Stand-in for the Paper API type org.bukkit.event.player.PlayerEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;

    public PlayerEvent(Player who) { this.player = who; }

    public final Player getPlayer() { return player; }
}
