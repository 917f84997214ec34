// Stand-in for the Paper API type org.bukkit.entity.AbstractArrow (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class AbstractArrow extends Projectile {
    public AbstractArrow(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }
}
