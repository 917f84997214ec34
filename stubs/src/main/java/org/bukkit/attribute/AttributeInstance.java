// Stand-in for the Paper API type org.bukkit.attribute.AttributeInstance (GalteVik's stand-in server, not Paper).
package org.bukkit.attribute;

/** An entity's value of one attribute (no modifiers: the value is the base value). */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }

    public Attribute getAttribute() { return attribute; }
    public double getValue() { return base; }
}
