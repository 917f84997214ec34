// Stand-in for the Paper API type org.bukkit.inventory.meta.ItemMeta (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** An item's extra data: display name, lore and persistent data (custom_data's PublicBukkitValues). */
public class ItemMeta implements PersistentDataHolder, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Stand-in: nothing set (an item with empty meta has no meta). */
    public boolean isEmpty() { return displayName == null && !hasLore() && data.isEmpty(); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.data = new PersistentDataContainer();
            data.copyTo(c.data, true);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + displayName + ", data=" + data.getKeys() + "}"; }
}
