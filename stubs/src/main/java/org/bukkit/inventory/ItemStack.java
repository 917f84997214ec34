// Stand-in for the Paper API type org.bukkit.inventory.ItemStack (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount and (when set) its meta; meta goes in and out as copies, as in Paper. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return !type.isAir() && meta != null && !meta.isEmpty(); }

    /** A copy of the meta; a new empty one (a BookMeta for books) when the stack has none; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return type == Material.WRITABLE_BOOK || type == Material.WRITTEN_BOOK ? new BookMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (type.isAir()) return false;
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && (hasItemMeta() ? o.hasItemMeta() && meta.equals(o.meta) : !o.hasItemMeta());
    }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return type.hashCode() * 31 + amount; }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
