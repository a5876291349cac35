// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    public final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /** Fills similar stacks up to 64, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(stacks[i])) {
                    // Caps every stack at 64 whatever the material; Bukkit uses each item's own
                    // maximum, such as 16 or 1.
                    int moved = Math.min(amount, 64 - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + Math.max(0, moved));
                    amount -= Math.max(0, moved);
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && amount > 0; slot = firstEmpty()) {
                items[slot] = stacks[i].clone();
                items[slot].setAmount(Math.min(amount, 64));
                amount -= items[slot].getAmount();
            }
            if (amount > 0) {
                ItemStack left = stacks[i].clone();
                left.setAmount(amount);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }
}
