// Stand-in for the Paper API type org.bukkit.event.block.BlockBreakEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player breaks a block; when not cancelled the server breaks it (dropping its item unless drops are off). */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Player player;
    private boolean dropItems = true;

    public BlockBreakEvent(Block block, Player player) { super(block); this.player = player; }

    public Player getPlayer() { return player; }
    public boolean isDropItems() { return dropItems; }
}
