// Stand-in for the Paper API type org.bukkit.util.EulerAngle (GalteVik's stand-in server, not Paper).
package org.bukkit.util;

/** Three rotations in radians. */
public class EulerAngle {
    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);

    private final double x, y, z;

    public EulerAngle(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof EulerAngle a && a.x == x && a.y == y && a.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
}
