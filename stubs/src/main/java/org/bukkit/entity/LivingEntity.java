// Stand-in for the Paper API type org.bukkit.entity.LivingEntity (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity: health bounded by its max-health attribute, attributes, potion effects, death. */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;

    public LivingEntity(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a, a.defaultValue()));
        health = getMaxHealthValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    private double getMaxHealthValue() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    public double getHealth() { return health; }

    /** As in Paper: 0..max health; 0 kills. */
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealthValue())
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealthValue());
        boolean wasAlive = this.health > 0;
        this.health = health;
        if (wasAlive && health <= 0) die();
    }

    public void damage(double amount) { damage(amount, null); }

    public void damage(double amount, Entity source) {
        if (health <= 0 || amount <= 0) return;
        setHealth(Math.max(0, health - amount));
    }

    @Override public boolean isDead() { return health <= 0 || super.isDead(); }

    /**
     * Death: a player's death fires PlayerDeathEvent and its message goes to everyone; the player then
     * respawns at once at the world's spawn (as with doImmediateRespawn). Other living entities leave the world.
     */
    protected void die() {
        effects.clear();
        if (this instanceof Player p) {
            PlayerDeathEvent event = new PlayerDeathEvent(p, Component.text(p.getName() + " died"));
            Bukkit.getPluginManager().callEvent(event);
            if (event.deathMessage() != null) Bukkit.broadcast(event.deathMessage());
            health = getMaxHealthValue();
            setFreezeTicks(0);
            teleport(getWorld().getSpawnLocation());
        } else {
            getWorld().removeEntity(this);
        }
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    /** Stand-in: effects run out tick by tick. */
    @Override public void tick() {
        super.tick();
        effects.replaceAll((t, e) -> e.getDuration() > 0 ? e.withDuration(e.getDuration() - 1) : e);
        effects.values().removeIf(e -> e.getDuration() == 0); // -1 = infinite
    }
}
