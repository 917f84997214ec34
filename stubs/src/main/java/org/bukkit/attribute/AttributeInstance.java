// Stand-in for the Paper API type org.bukkit.attribute.AttributeInstance (GalteVik's stand-in server, not Paper).
package org.bukkit.attribute;

/** An entity's value of one attribute (no modifiers: the value is the base value). */
public class AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.defaultValue = base; this.base = base; }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
    public double getDefaultValue() { return defaultValue; }
}
