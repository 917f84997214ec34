// Stand-in for the Paper API type org.bukkit.attribute.AttributeModifier (GalteVik's stand-in server, not Paper).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** A keyed change to an attribute's value; the one operation multiplies the value by (1 + amount). */
public class AttributeModifier {
    public enum Operation { MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) { this.key = key; this.amount = amount; }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
}
