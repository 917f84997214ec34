// Stand-in for the Paper API type org.bukkit.inventory.Inventory (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;

/** Numbered slots of item stacks (an empty slot holds null). */
public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(int size) { slots = new ItemStack[size]; }

    public int getSize() { return slots.length; }
    public ItemStack getItem(int index) { return slots[index]; }
    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.isEmpty() ? null : item; }
    public void clear() { java.util.Arrays.fill(slots, null); }
    public void clear(int index) { slots[index] = null; }

    public boolean contains(Material type) {
        for (ItemStack s : slots) if (s != null && s.getType() == type) return true;
        return false;
    }

    /** Stand-in: the slots addItem fills (all of them; the player inventory leaves out armour and off-hand). */
    protected int storageSize() { return slots.length; }

    /** Puts the stacks onto similar stacks, then into empty slots; gives back what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i].clone();
            int n = add.getAmount();
            for (int s = 0; s < storageSize() && n > 0; s++) {
                ItemStack cur = slots[s];
                if (cur != null && cur.isSimilar(add) && cur.getAmount() < cur.getMaxStackSize()) {
                    int move = Math.min(n, cur.getMaxStackSize() - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    n -= move;
                }
            }
            for (int s = 0; s < storageSize() && n > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = add.clone();
                    put.setAmount(Math.min(n, add.getMaxStackSize()));
                    slots[s] = put;
                    n -= put.getAmount();
                }
            }
            if (n > 0) {
                add.setAmount(n);
                left.put(i, add);
            }
        }
        return left;
    }

    public Map<Integer, ItemStack> all(Material type) {
        Map<Integer, ItemStack> out = new HashMap<>();
        for (int s = 0; s < slots.length; s++) if (slots[s] != null && slots[s].getType() == type) out.put(s, slots[s]);
        return out;
    }
}
