// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 slots; slot 0 is the main hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(36, "Inventory"); }

    public ItemStack getItemInMainHand() { return getItem(0) == null ? new ItemStack(Material.AIR) : getItem(0); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
