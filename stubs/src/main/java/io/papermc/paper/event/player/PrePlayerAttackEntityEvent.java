// Stand-in for the Paper API type io.papermc.paper.event.player.PrePlayerAttackEntityEvent (GalteVik's stand-in server, not Paper).
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A player is about to attack an entity; cancelled = no hit. */
public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Entity attacked;
    private final boolean willAttack;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked; this.willAttack = willAttack;
    }

    public Entity getAttacked() { return attacked; }
    public boolean willAttack() { return willAttack; }
}
