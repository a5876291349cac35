// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Entity {
    private static int lastId;
    private final int id = ++lastId;
    private final EntityType type;
    private Location location;
    private String customName;
    /** The helmet of an armor stand, the stack of a dropped item. */
    public ItemStack item;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /**
     * Ignored here; Bukkit shows the name tag.
     */
    public void setCustomNameVisible(boolean visible) { }

    /**
     * Always true here; Bukkit can refuse a teleport.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() { getWorld().entities.remove(this); }

    @Override
    public String toString() {
        return id + " " + type + " " + location + (customName == null ? "" : " \"" + customName.replaceAll("(?i)§[0-9a-fk-orx]", "") + "\"")
                + (item == null ? "" : " [" + item + "]");
    }
}
