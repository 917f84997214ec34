// Stand-in for the Paper API type org.bukkit.entity.Entity (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** An entity of a stand-in world: where it is, its name, flags and persistent data. */
public class Entity implements PersistentDataHolder {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Component customName;
    private boolean customNameVisible, glowing, gravity = true, removed;
    private int freezeTicks, ticksLived;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(EntityType type, UUID uuid, Location location) {
        this.type = type; this.uuid = uuid; this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName) : type.getKey().getKey();
    }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public float getYaw() { return location.getYaw(); }
    public float getPitch() { return location.getPitch(); }

    /** Moves the entity, also into another world; the chunks there load. A removed entity stays removed. */
    public boolean teleport(Location to) {
        if (removed) return false;
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld()) from.removeEntity(this);
        to.getWorld().addEntity(this);
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    /** Paper's async teleport: the stand-in moves at once and completes the future. */
    public java.util.concurrent.CompletableFuture<Boolean> teleportAsync(Location to) {
        return java.util.concurrent.CompletableFuture.completedFuture(teleport(to));
    }

    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public int getFreezeTicks() { return freezeTicks; }
    public void setFreezeTicks(int ticks) { this.freezeTicks = Math.max(0, ticks); }
    public int getTicksLived() { return ticksLived; }

    public boolean isDead() { return removed; }

    public void remove() {
        removed = true;
        location.getWorld().removeEntity(this);
    }

    /** Stand-in: one server tick (the world calls it): the age grows, freezing thaws by 2 a tick as in vanilla. */
    public void tick() {
        ticksLived++;
        if (freezeTicks > 0) freezeTicks = Math.max(0, freezeTicks - 2);
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + "," + uuid + "}"; }
}
