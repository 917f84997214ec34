// Stand-in for the Paper API type io.papermc.paper.event.player.PlayerOpenSignEvent (GalteVik's stand-in server, not Paper).
package io.papermc.paper.event.player;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A sign's editor opens for a player (on placing or on clicking the sign). */
public class PlayerOpenSignEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public enum Cause { PLACE, INTERACT, PLUGIN, UNKNOWN }

    private final Sign sign;
    private final Side side;
    private final Cause cause;

    public PlayerOpenSignEvent(Player player, Sign sign, Side side, Cause cause) {
        super(player);
        this.sign = sign; this.side = side; this.cause = cause;
    }

    public Sign getSign() { return sign; }
    public Side getSide() { return side; }
    public Cause getCause() { return cause; }
}
