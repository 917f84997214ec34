// Stand-in for the Paper API type org.bukkit.event.player.PlayerInteractEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player clicks with a hand, at the air or at a block; cancelled = the item's normal use does not happen. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Action action;
    private final ItemStack item;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, EquipmentSlot hand) {
        super(who);
        this.action = action; this.item = item; this.hand = hand;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
}
