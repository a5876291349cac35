// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final Inventory inventory;
    private final Inventory clicked;
    private final ItemStack current;

    /**
     * Unlike Bukkit, which derives these from the view and slot, values are passed directly.
     */
    public InventoryClickEvent(Player whoClicked, Inventory inventory, Inventory clicked, ItemStack current) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.clicked = clicked;
        this.current = current;
    }

    public Player getWhoClicked() { return whoClicked; }
    public Inventory getInventory() { return inventory; }
    public Inventory getClickedInventory() { return clicked; }
    public ItemStack getCurrentItem() { return current; }
}
