// Stand-in for the Paper API type org.bukkit.entity.EntityType (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(true), ARMOR_STAND(true), ITEM(false), EXPERIENCE_ORB(false), ARROW(false),
    SNOWBALL(false), EGG(false), SPLASH_POTION(false), LIGHTNING_BOLT(false),
    ZOMBIE(true), CHICKEN(true);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** "zombie", "minecraft:zombie" or "ZOMBIE"; null when unknown. */
    public static EntityType fromName(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
