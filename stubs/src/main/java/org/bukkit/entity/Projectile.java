// Stand-in for the Paper API type org.bukkit.entity.Projectile (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A projectile in flight: who shot it. */
public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
