// Stand-in for the Paper API type org.bukkit.entity.Egg (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Egg extends ThrowableProjectile {
    public Egg(UUID uuid, Location location) { super(EntityType.EGG, uuid, location, new ItemStack(Material.EGG)); }
}
