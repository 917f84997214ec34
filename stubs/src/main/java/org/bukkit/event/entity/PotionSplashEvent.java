// Stand-in for the Paper API type org.bukkit.event.entity.PotionSplashEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/** A splash potion bursts: the living entities it reaches, each with an intensity 0..1. */
public class PotionSplashEvent extends ProjectileHitEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Entity hitEntity, Map<LivingEntity, Double> affected) {
        super(potion, hitEntity);
        this.affected = affected;
    }

    @Override public ThrownPotion getEntity() { return (ThrownPotion) entity; }
    public ThrownPotion getPotion() { return (ThrownPotion) entity; }
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(affected.keySet()); }
}
