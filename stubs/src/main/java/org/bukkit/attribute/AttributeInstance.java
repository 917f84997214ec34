// Stand-in for the Paper API type org.bukkit.attribute.AttributeInstance (GalteVik's stand-in server, not Paper).
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** An entity's value of one attribute: the base value, times (1 + amount) for each modifier. */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    public Attribute getAttribute() { return attribute; }

    public double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers.values()) value *= 1 + m.getAmount();
        return value;
    }

    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }

    /** As in Paper: a modifier whose key is already applied is refused. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
}
