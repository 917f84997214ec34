// Stand-in for the Paper API type org.bukkit.entity.Arrow (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Arrow extends AbstractArrow {
    public Arrow(UUID uuid, Location location) { super(EntityType.ARROW, uuid, location); }
}
