// Stand-in for the Paper API type org.bukkit.entity.LightningStrike (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

/** A lightning bolt: on its first tick it hurts living entities within 3 blocks (5 damage), then goes after 10 ticks. */
public class LightningStrike extends Entity {
    public LightningStrike(UUID uuid, Location location) { super(EntityType.LIGHTNING_BOLT, uuid, location); }

    @Override public void tick() {
        super.tick();
        if (getTicksLived() == 1)
            for (LivingEntity e : getWorld().getLivingEntities())
                if (!e.isDead() && e.getLocation().distance(getLocation()) <= 3) e.damage(5, this);
        if (getTicksLived() >= 10) remove();
    }
}
