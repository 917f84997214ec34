// Stand-in for the Paper API type org.bukkit.inventory.PlayerInventory (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory;

import org.bukkit.Material;

/** A player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off-hand; and the held hotbar slot. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory() { super(41); }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { held = slot; }

    private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR, 0) : s; }

    public ItemStack getItemInMainHand() { return orAir(slots[held]); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(slots[40]); }

    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(switch (slot) {
            case HAND -> slots[held];
            case OFF_HAND -> slots[40];
            case FEET -> slots[36];
            case LEGS -> slots[37];
            case CHEST -> slots[38];
            default -> slots[39];
        });
    }
}
