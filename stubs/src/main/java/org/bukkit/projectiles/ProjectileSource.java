// Stand-in for the Paper API type org.bukkit.projectiles.ProjectileSource (GalteVik's stand-in server, not Paper).
package org.bukkit.projectiles;

/** Whatever can shoot a projectile (living entities). */
public interface ProjectileSource {
}
