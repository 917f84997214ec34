// Stand-in for the Paper API type org.bukkit.entity.ThrownPotion (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A thrown splash potion: keeps the potion item. */
public class ThrownPotion extends ThrowableProjectile {
    public ThrownPotion(UUID uuid, Location location) { super(EntityType.SPLASH_POTION, uuid, location, new ItemStack(Material.SPLASH_POTION)); }
}
