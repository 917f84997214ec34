// Stand-in for the Paper API type org.bukkit.event.player.PlayerEggThrowEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A thrown egg landed: whether (and how many of what) it hatches. */
public class PlayerEggThrowEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Egg egg;
    private boolean hatching;
    private byte numHatches;
    private EntityType hatchType;

    public PlayerEggThrowEvent(Player player, Egg egg, boolean hatching, byte numHatches, EntityType hatchType) {
        super(player);
        this.egg = egg; this.hatching = hatching; this.numHatches = numHatches; this.hatchType = hatchType;
    }

    public Egg getEgg() { return egg; }
    public boolean isHatching() { return hatching; }
    public void setHatching(boolean hatching) { this.hatching = hatching; }
    public byte getNumHatches() { return numHatches; }
    public EntityType getHatchingType() { return hatchType; }
}
