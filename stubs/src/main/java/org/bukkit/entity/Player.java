// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> granted = new HashSet<>();
    private boolean op;
    /** Every message sent to the player, colour codes kept. */
    public final List<String> messages = new ArrayList<>();
    /** The inventory the player has open, or null. */
    public Inventory open;

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return server.getPlayer(id) == this; }
    public PlayerInventory getInventory() { return inventory; }
    public void setOp(boolean op) { this.op = op; }
    public void grant(String node) { granted.add(node); }
    /**
     * Does nothing here; on a server it resends the inventory to the client.
     */
    public void updateInventory() { }
    /**
     * Sets the open inventory without an open event, unlike Bukkit, which fires InventoryOpenEvent
     * first.
     */
    public void openInventory(Inventory inventory) { open = inventory; }

    public void closeInventory() {
        if (open == null) return;
        server.fire(new InventoryCloseEvent(this, open));
        open = null;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** A granted node, else plugin.yml's default for it, else only ops. */
    @Override
    public boolean hasPermission(String node) {
        if (granted.contains(node)) return true;
        return switch (String.valueOf(server.permissionDefaults.getOrDefault(node, "op"))) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
