// Stand-in for the Paper API type org.bukkit.entity.Item (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(UUID uuid, Location location, ItemStack stack) { super(EntityType.ITEM, uuid, location); this.stack = stack; }

    public void setItemStack(ItemStack stack) { this.stack = stack; }
}
