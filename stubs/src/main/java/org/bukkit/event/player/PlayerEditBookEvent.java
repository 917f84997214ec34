// Stand-in for the Paper API type org.bukkit.event.player.PlayerEditBookEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

/** A player edits or signs a book; the new meta (changeable) goes into the book unless cancelled. */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private BookMeta next;
    private boolean signing;

    public PlayerEditBookEvent(Player who, BookMeta next, boolean signing) {
        super(who);
        this.next = next; this.signing = signing;
    }

    public BookMeta getNewBookMeta() { return next.clone(); }
    public void setNewBookMeta(BookMeta meta) { next = meta.clone(); }
    public boolean isSigning() { return signing; }
}
