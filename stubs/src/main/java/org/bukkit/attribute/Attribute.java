// Stand-in for the Paper API type org.bukkit.attribute.Attribute (GalteVik's stand-in server, not Paper).
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.NamespacedKey;

/** The attributes with their vanilla player defaults. */
public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), ARMOR_TOUGHNESS(0), ATTACK_DAMAGE(1), ATTACK_SPEED(4), MOVEMENT_SPEED(0.1),
    KNOCKBACK_RESISTANCE(0), LUCK(0), JUMP_STRENGTH(0.42);

    private final double def;

    Attribute(double def) { this.def = def; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Stand-in: the base value a new entity starts with. */
    public double defaultValue() { return def; }
}
