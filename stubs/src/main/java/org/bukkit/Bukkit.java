// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server; }
    public static boolean getOnlineMode() { return true; }
    public static String getVersion() { return "stand-in"; }
    public static String getName() { return "stand-in"; }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static World getWorld(String name) { return server.world.getName().equals(name) ? server.world : null; }

    /**
     * The holder is ignored in this stub. Bukkit's inventory keeps it and returns it from
     * getHolder.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(size, title);
    }
}
