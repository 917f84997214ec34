// Stand-in for the Paper API type org.bukkit.potion.PotionEffect (GalteVik's stand-in server, not Paper).
package org.bukkit.potion;

/** An effect: type, duration in ticks (-1 = infinite), amplifier (0 = level I) and its display flags. */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this(type, duration, amplifier, ambient, particles, particles); }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.particles = particles; this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public PotionEffect withDuration(int duration) { return new PotionEffect(type, duration, amplifier, ambient, particles, icon); }
    @Override public String toString() { return type.getKey().getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : ""); }
}
