// Stand-in for the Paper API type org.bukkit.entity.Snowball (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Snowball extends ThrowableProjectile {
    public Snowball(UUID uuid, Location location) { super(EntityType.SNOWBALL, uuid, location, new ItemStack(Material.SNOWBALL)); }
}
