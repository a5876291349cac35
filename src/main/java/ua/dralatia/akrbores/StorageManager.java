/*
 * Keeps one storage barrel per bore, keyed by the bore's location, in four parallel maps:
 * inventory, barrel block location, unique id and owner. These maps are mirrored to barrels.yml
 * under barrels.<uniqueId>. The constructor loads saved barrels and rebuilds each inventory. It
 * then starts a repeating task that removes any barrel that is empty and has no bore within eight
 * blocks. Creating, opening or removing a barrel, and an add that fits completely, each end in a
 * full save; cleanup() cancels the task and writes the maps a last time.
 */
package ua.dralatia.akrbores;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class StorageManager {

    private final JavaPlugin plugin;
    private final BoreManager boreManager;
    private final ConfigManager configManager;
    /**
     * All four maps use the bore location as key, and Location equality compares world,
     * coordinates, yaw and pitch. A lookup therefore needs the same bore location that was used
     * when the barrel was created or loaded.
     */
    private final Map<Location, Inventory> barrelInventories;
    private final Map<Location, Location> barrelLocations;
    /**
     * The unique id names the barrel's section in barrels.yml.
     */
    private final Map<Location, String> barrelUniqueIds;
    /**
     * May have no entry for a barrel loaded with a missing or malformed owner UUID.
     */
    private final Map<Location, UUID> barrelOwners;
    private final File barrelsFile;
    private final FileConfiguration barrelsConfig;
    private BukkitRunnable cleanupTask;

    public StorageManager(JavaPlugin plugin, BoreManager boreManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.boreManager = boreManager;
        this.configManager = configManager;
        this.barrelInventories = new HashMap<>();
        this.barrelLocations = new HashMap<>();
        this.barrelUniqueIds = new HashMap<>();
        this.barrelOwners = new HashMap<>();
        this.barrelsFile = new File(plugin.getDataFolder(), "barrels.yml");
        // The configuration is loaded once and reused by every save, so sections that no map
        // refers to keep their old content.
        this.barrelsConfig = YamlConfiguration.loadConfiguration(barrelsFile);
        // Barrels are loaded before the timer starts, so the first cleanup pass already sees them.
        loadBarrels();
        startBarrelCleanupTask();
    }

    private void saveBarrels() {
        try {
            // Only the barrels in the maps are cleared and rewritten; removeBarrel deletes its own
            // entry. Entries never loaded, such as barrels in a world not loaded yet, stay as they are.
            for (Map.Entry<Location, String> entry : barrelUniqueIds.entrySet()) {
                Location boreLocation = entry.getKey();
                String uniqueId = entry.getValue();
                Location barrelLocation = barrelLocations.get(boreLocation);
                Inventory inventory = barrelInventories.get(boreLocation);
                UUID owner = barrelOwners.get(boreLocation);
                // Clearing the whole section first means that an entry missing its location,
                // inventory or owner is removed from the file by the continue below, rather than
                // left stale.
                barrelsConfig.set("barrels." + uniqueId, null);
                if (barrelLocation == null || inventory == null || owner == null) continue;

                String path = "barrels." + uniqueId;
                barrelsConfig.set(path + ".world", barrelLocation.getWorld().getName());
                barrelsConfig.set(path + ".x", barrelLocation.getBlockX());
                barrelsConfig.set(path + ".y", barrelLocation.getBlockY());
                barrelsConfig.set(path + ".z", barrelLocation.getBlockZ());
                barrelsConfig.set(path + ".owner", owner.toString());

                // Every slot is written; an empty slot sets null and removes that key, so only
                // filled slots appear under inventory.
                for (int i = 0; i < inventory.getSize(); i++) {
                    ItemStack item = inventory.getItem(i);
                    barrelsConfig.set(path + ".inventory." + i, item);
                }
            }
            // One write covers all barrels; an IOException is only logged and the in-memory maps
            // stay as they are.
            barrelsConfig.save(barrelsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Не вдалося зберегти barrels.yml: " + e.getMessage());
        }
    }

    private void loadBarrels() {
        if (!barrelsFile.exists()) {
            try {
                // With no file yet there is nothing to load, so it creates the data folder and an
                // empty file and returns.
                barrelsFile.getParentFile().mkdirs();
                barrelsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Не вдалося створити barrels.yml: " + e.getMessage());
            }
            return;
        }

        ConfigurationSection barrelsSection = barrelsConfig.getConfigurationSection("barrels");
        if (barrelsSection == null) return;

        for (String uniqueId : barrelsSection.getKeys(false)) {
            String path = "barrels." + uniqueId;
            String worldName = barrelsConfig.getString(path + ".world");
            // Barrels in a world that is missing or not loaded are skipped.
            if (worldName == null || Bukkit.getWorld(worldName) == null) continue;

            int x = barrelsConfig.getInt(path + ".x");
            int y = barrelsConfig.getInt(path + ".y");
            int z = barrelsConfig.getInt(path + ".z");
            Location barrelLocation = new Location(Bukkit.getWorld(worldName), x, y, z);

            // Drops the entry if the block is no longer a barrel. It stays out of the maps, and the
            // next save writes the file without it.
            if (barrelLocation.getBlock().getType() != Material.BARREL) {
                barrelsConfig.set(path, null);
                continue;
            }

            String ownerString = barrelsConfig.getString(path + ".owner");
            // Owner stays null on a missing or malformed UUID, but the barrel is still loaded.
            UUID owner = null;
            if (ownerString != null) {
                try {
                    owner = UUID.fromString(ownerString);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid owner UUID for barrel " + uniqueId + ": " + ownerString);
                }
            }

            // Inverse of the +5 offset in createBarrel: a barrel at x=105 maps back to a bore at
            // x=100.
            Location boreLocation = barrelLocation.clone().add(-5, 0, 0);
            BoreConfig boreConfig = boreManager.getConfigManager().getBoreConfigByLocation(boreLocation);
            String barrelTitle = boreConfig != null ? configManager.colorize(boreConfig.getBarrelTitle()) : configManager.colorize("&aСховище бура");

            // A full 54-slot scratch inventory takes the saved slots whatever size the bore config
            // now gives.
            Inventory tempInventory = Bukkit.createInventory(null, 54, barrelTitle);
            ConfigurationSection inventorySection = barrelsConfig.getConfigurationSection(path + ".inventory");
            if (inventorySection != null) {
                for (String slot : inventorySection.getKeys(false)) {
                    int slotIndex;
                    try {
                        // Slot keys that are not numbers are skipped, as are slots at or past 54
                        // below.
                        slotIndex = Integer.parseInt(slot);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    ItemStack item = inventorySection.getItemStack(slot);
                    if (item != null && slotIndex < tempInventory.getSize()) {
                        tempInventory.setItem(slotIndex, item);
                    }
                }
            }

            Inventory barrelInventory = Bukkit.createInventory(null, boreConfig != null ? boreConfig.getBarrelSize() : 54, barrelTitle);
            // Arrays.copyOf truncates or pads with nulls to the configured size. With a size of
            // 27, an item saved in slot 30 is dropped and slots 0 to 26 are kept.
            barrelInventory.setContents(Arrays.copyOf(tempInventory.getContents(), barrelInventory.getSize()));

            barrelInventories.put(boreLocation, barrelInventory);
            barrelLocations.put(boreLocation, barrelLocation);
            barrelUniqueIds.put(boreLocation, uniqueId);
            if (owner != null) {
                barrelOwners.put(boreLocation, owner);
            }
        }
    }

    public void createBarrel(Location boreLocation, BoreConfig boreConfig, String uniqueId, UUID owner) {
        // The barrel is placed five blocks along the X axis from the bore
        Location barrelLocation = boreLocation.clone().add(5, 0, 0);
        // Only an empty (air) block is replaced; otherwise nothing is placed or recorded.
        if (!barrelLocation.getBlock().isEmpty()) return;

        barrelLocation.getBlock().setType(Material.BARREL);
        String barrelTitle = configManager.colorize(boreConfig.getBarrelTitle());
        Inventory barrelInventory = Bukkit.createInventory(null, boreConfig.getBarrelSize(), barrelTitle);
        // Replaces any earlier barrel recorded for the same bore location.
        barrelInventories.put(boreLocation, barrelInventory);
        barrelLocations.put(boreLocation, barrelLocation);
        barrelUniqueIds.put(boreLocation, uniqueId);
        barrelOwners.put(boreLocation, owner);
        saveBarrels();
    }

    public void openBarrelInventory(Player player, Location boreLocation) {
        Inventory inventory = barrelInventories.get(boreLocation);
        if (inventory != null) {
            player.openInventory(inventory);
            // Saves the contents as they stand when the view opens; changes made while it is open
            // reach the file on a later save.
            saveBarrels();
        } else {
            player.sendMessage(configManager.getMessage("barrel-error"));
        }
    }

    public boolean isBarrelOwner(Location boreLocation, UUID playerId) {
        // False when no owner is recorded for that bore.
        return barrelOwners.containsKey(boreLocation) && barrelOwners.get(boreLocation).equals(playerId);
    }

    public boolean addItemToBarrel(Location boreLocation, ItemStack item) {
        Inventory inventory = barrelInventories.get(boreLocation);
        if (inventory == null) return false;

        // addItem returns what did not fit. On a partial fit the part that did fit stays in the
        // inventory, the method returns false and nothing is saved.
        Map<Integer, ItemStack> leftovers = inventory.addItem(item);
        boolean success = leftovers.isEmpty();
        if (success) {
            saveBarrels();
        }
        return success;
    }

    public boolean isBarrelInventoryEmpty(Location boreLocation) {
        Inventory inventory = barrelInventories.get(boreLocation);
        // An unknown bore counts as empty.
        if (inventory == null) return true;

        boolean isEmpty = true;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    public boolean isBarrelInventoryFull(Location boreLocation) {
        Inventory inventory = barrelInventories.get(boreLocation);
        if (inventory == null) return false;

        // firstEmpty is -1 only when no slot is empty; partly filled stacks may still accept
        // matching items.
        return inventory.firstEmpty() == -1;
    }

    /**
     * Returns true when no bore in the bore manager's locations lies within 8 blocks, or when
     * there are no bores at all.
     */
    private boolean isNoActiveBoreNearby(Location barrelLocation) {
        if (boreManager == null) {
            return true;
        }
        if (boreManager.boreLocations == null || boreManager.boreLocations.isEmpty()) {
            return true;
        }
        for (Location boreLoc : boreManager.boreLocations.keySet()) {
            // Worlds are compared by reference; distance also throws IllegalArgumentException
            // across worlds, which is caught below.
            if (boreLoc.getWorld() != barrelLocation.getWorld()) continue;
            double distance;
            try {
                distance = barrelLocation.distance(boreLoc);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Example: bore at (100,64,0) and barrel at (105,64,0) gives 5.0, so that bore counts
            // as near and the barrel is kept.
            if (distance <= 8.0) {
                return false;
            }
        }
        return true;
    }

    public void removeBarrel(Location boreLocation) {
        Location barrelLocation = barrelLocations.get(boreLocation);
        Inventory inventory = barrelInventories.get(boreLocation);
        String uniqueId = barrelUniqueIds.get(boreLocation);

        // The block is cleared only while it is still a barrel; its contents are discarded, not
        // dropped.
        if (barrelLocation != null && barrelLocation.getBlock().getType() == Material.BARREL) {
            barrelLocation.getBlock().setType(Material.AIR);
        }

        if (inventory != null) {
            barrelInventories.remove(boreLocation);
        }
        if (barrelLocation != null) {
            barrelLocations.remove(boreLocation);
        }
        if (uniqueId != null) {
            barrelUniqueIds.remove(boreLocation);
            barrelOwners.remove(boreLocation);
            // The section must be removed here, because saveBarrels only rewrites ids still
            // present in the map.
            barrelsConfig.set("barrels." + uniqueId, null);
        }
        saveBarrels();
    }

    private void startBarrelCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }

        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (barrelLocations == null || barrelLocations.isEmpty()) {
                    return;
                }
                
                // Iterates a copy because removeBarrel deletes from barrelLocations, which would
                // break direct iteration with a ConcurrentModificationException.
                for (Location boreLocation : new HashMap<>(barrelLocations).keySet()) {
                    Location barrelLocation = barrelLocations.get(boreLocation);
                    if (barrelLocation == null) {
                        continue;
                    }
                    
                    boolean isEmpty = isBarrelInventoryEmpty(boreLocation);
                    boolean noActiveBore = isNoActiveBoreNearby(barrelLocation);
                    
                    if (isEmpty && noActiveBore) {
                        removeBarrel(boreLocation);
                    }
                }
            }
        };
        // First run after 20 ticks, then every 20 ticks, on the main server thread.
        cleanupTask.runTaskTimer(plugin, 20L, 20L);
    }

    public Location getBoreLocationByBarrel(Location barrelLocation) {
        // Linear scan using Location equality; returns null when no barrel matches.
        for (Map.Entry<Location, Location> entry : barrelLocations.entrySet()) {
            if (entry.getValue().equals(barrelLocation)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void cleanup() {
        // Stops the timer before the last save, so no removal pass runs after it.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        saveBarrels();
    }
}
