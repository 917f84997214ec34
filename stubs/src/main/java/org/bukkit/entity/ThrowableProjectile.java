// Stand-in for the Paper API type org.bukkit.entity.ThrowableProjectile (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A thrown item (snowball, egg): keeps the item it was thrown as. */
public class ThrowableProjectile extends Projectile {
    private ItemStack item;

    public ThrowableProjectile(EntityType type, UUID uuid, Location location, ItemStack item) { super(type, uuid, location); this.item = item; }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
}
