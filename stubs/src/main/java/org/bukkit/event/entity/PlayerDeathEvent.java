// Stand-in for the Paper API type org.bukkit.event.entity.PlayerDeathEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player died; the death message (null = none) is shown to everyone afterwards. */
public class PlayerDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) { super(player); this.deathMessage = deathMessage; }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
}
