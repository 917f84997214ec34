// Stand-in for the Paper API type org.bukkit.event.entity.EntityShootBowEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A living entity shoots a bow: the bow and the projectile that flies. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final ItemStack bow;
    private Entity projectile;
    private final EquipmentSlot hand;

    /**
     * Unlike Paper, this stub carries no force or consumable item, and the projectile cannot be
     * swapped as Paper's setProjectile allows.
     */
    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, Entity projectile, EquipmentSlot hand) {
        super(shooter);
        this.bow = bow; this.projectile = projectile; this.hand = hand;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public ItemStack getBow() { return bow; }
    public Entity getProjectile() { return projectile; }
    public EquipmentSlot getHand() { return hand; }
}
