// Stand-in for the Paper API type org.bukkit.event.player.PlayerMoveEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player moves from one place to another; cancelled = the player stays at from. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private Location from, to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getTo() { return to; }

    public boolean hasChangedPosition() {
        return from.getWorld() != to.getWorld() || from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
    }
}
