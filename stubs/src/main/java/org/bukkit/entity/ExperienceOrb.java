// Stand-in for the Paper API type org.bukkit.entity.ExperienceOrb (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(UUID uuid, Location location) { super(EntityType.EXPERIENCE_ORB, uuid, location); }
}
