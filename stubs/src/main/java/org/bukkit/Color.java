// Stand-in for the Paper API type org.bukkit.Color (GalteVik's stand-in server, not Paper).
package org.bukkit;

public final class Color {
    private final int rgb;

    /**
     * Out-of-range input is masked to 24 bits here, where Bukkit's fromRGB throws
     * IllegalArgumentException instead.
     */
    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public static Color fromRGB(int r, int g, int b) { return new Color((r << 16) | (g << 8) | b); }

    public int asRGB() { return rgb; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]"; }
}
