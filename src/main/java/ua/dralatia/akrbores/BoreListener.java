/*
 * Handles the player events around bores: right-clicks, GUI clicks and closes, block place and
 * break, and hits or clicks on armor stands. A right-click on a barrel linked to a bore opens that
 * bore's storage for its owner. A right-click on a bore block opens a GUI built from its config. A
 * right-click while holding a matching head consumes one head and starts placement through
 * BoreManager. Each open GUI and its bore location are tracked per player from opening until
 * close, so clicks act only on that exact inventory. Heads are recognised by display name after
 * formatting is stripped.
 */
package ua.dralatia.akrbores;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class BoreListener implements Listener {
    private final JavaPlugin plugin;
    private final BoreManager boreManager;
    private final NamespacedKey boreHeadKey;
    private final NamespacedKey boreUniqueIdKey;
    /**
     * Time in milliseconds when each player last used a bore head; any right-click by that player
     * within 1000 ms afterwards is ignored, including barrel and GUI opening.
     */
    private final Map<UUID, Long> placementCooldowns = new ConcurrentHashMap<>();
    /**
     * The exact inventory instance each player opened; comparing with equals tells the bore GUI
     * apart from any other inventory with the same title.
     */
    private final Map<UUID, Inventory> openBoreGuis = new ConcurrentHashMap<>();
    /**
     * The bore location behind each player's open GUI; it is written and removed together with
     * openBoreGuis.
     */
    private final Map<UUID, Location> openBoreLocations = new ConcurrentHashMap<>();

    public BoreListener(JavaPlugin plugin, BoreManager boreManager) {
        this.plugin = plugin;
        this.boreManager = boreManager;
        this.boreHeadKey = new NamespacedKey(plugin, "bore_head");
        this.boreUniqueIdKey = new NamespacedKey(plugin, "bore_unique_id");
        // Constructing the listener registers it, so each instance handles events without any
        // further call.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The action is matched by name substring; left clicks and physical actions end here.
        if (!event.getAction().name().contains("RIGHT_CLICK_BLOCK") && !event.getAction().name().contains("RIGHT_CLICK_AIR")) {
            return;
        }
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        // Example: a head used at t=5000 blocks a click at t=5800 (800 < 1000), while a click at
        // t=6000 passes.
        if (placementCooldowns.containsKey(playerId) && (currentTime - placementCooldowns.get(playerId)) < 1000) {
            return;
        }
        // Обработка взаимодействия с бочкой
        if (event.getAction().name().contains("RIGHT_CLICK_BLOCK") && event.getClickedBlock() != null) {
            Location clickedLoc = event.getClickedBlock().getLocation();
            if (event.getClickedBlock().getType() == Material.BARREL) {
                // Maps a barrel position to the bore that owns it; null means an ordinary barrel,
                // which falls through to the normal behaviour.
                Location boreLocation = boreManager.getStorageManager().getBoreLocationByBarrel(clickedLoc);
                if (boreLocation != null) {
                    // Cancelled before the owner check, so a non-owner does not get the vanilla
                    // barrel inventory either.
                    event.setCancelled(true);
                    if (!boreManager.getStorageManager().isBarrelOwner(boreLocation, playerId)) {
                        player.sendMessage(boreManager.getConfigManager().getMessage("not-bore-owner"));
                        return;
                    }
                    boreManager.getStorageManager().openBarrelInventory(event.getPlayer(), boreLocation);
                    return;
                }
            }
            Location loc = event.getClickedBlock().getLocation();
            BoreConfig boreConfig = boreManager.getBoreConfigByLocation(loc);
            // Needs both a config for the location and an entry in boreLocations; when the stored
            // owner is null, any player may open the GUI.
            if (boreConfig != null && boreManager.boreLocations.containsKey(loc)) {
                UUID ownerId = boreManager.boreLocations.get(loc);
                if (ownerId != null && !ownerId.equals(event.getPlayer().getUniqueId())) {
                    event.getPlayer().sendMessage(boreManager.getConfigManager().getMessage("not-bore-owner"));
                    event.setCancelled(true);
                    return;
                }
                event.setCancelled(true);
                Inventory gui = createGui(boreConfig, event.getPlayer(), loc);
                if (gui != null) {
                    UUID openerId = event.getPlayer().getUniqueId();
                    // Tracking is stored before openInventory so that the very first click in the
                    // GUI is already recognised.
                    openBoreGuis.put(openerId, gui);
                    openBoreLocations.put(openerId, loc);
                    event.getPlayer().openInventory(gui);
                } else {
                    event.getPlayer().sendMessage(boreManager.getConfigManager().getMessage("gui-error"));
                }
                return;
            }
        }
        if (!event.getAction().name().contains("RIGHT_CLICK_AIR") && !event.getAction().name().contains("RIGHT_CLICK_BLOCK")) {
            return;
        }
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        if (item.getType() == Material.PLAYER_HEAD) {
            ItemMeta meta = item.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) {
                return;
            }
            ConfigManager configManager = boreManager.getConfigManager();
            if (configManager == null) {
                event.getPlayer().sendMessage(boreManager.getConfigManager().getMessage("config-unavailable"));
                return;
            }
            for (BoreConfig config : configManager.getBoreConfigs().values()) {
                // Both names are stripped, so colour codes do not affect matching; the first
                // config in the map's iteration order whose name matches wins.
                String itemDisplayName = stripFormatting(meta.getDisplayName());
                String configDisplayName = stripFormatting(config.getHeadDisplayName());
                if (itemDisplayName.equals(configDisplayName)) {
                    event.setCancelled(true);
                    // A one-item copy is handed to placement, while the held stack loses one item
                    // or is cleared if it was the last.
                    ItemStack boreHead = item.clone();
                    boreHead.setAmount(1);
                    if (item.getAmount() > 1) {
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        event.getPlayer().getInventory().setItemInMainHand(null);
                    }
                    event.getPlayer().updateInventory();
                    // The cooldown starts only when a head was actually consumed.
                    placementCooldowns.put(playerId, currentTime);
                    boreManager.startBorePlacement(event.getPlayer(), config.getId(), boreHead);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player p = (Player) event.getWhoClicked();
        UUID playerId = p.getUniqueId();
        Inventory trackedGui = openBoreGuis.get(playerId);
        if (trackedGui == null) return;
        // event.getInventory() is the top inventory of the view, so this passes only while the
        // tracked GUI is the one on screen.
        if (!trackedGui.equals(event.getInventory())) return;

        // Every click in the view is cancelled, shift-clicks from the player's own inventory
        // included, so items cannot be moved into or out of the GUI.
        event.setCancelled(true); // Блокируем ВСЕ клики в GUI
        // getClickedInventory is the player inventory, or null outside the window, in which case
        // nothing more happens.
        if (!trackedGui.equals(event.getClickedInventory())) return; // клик в инвентаре игрока, не кнопка

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        Location loc = openBoreLocations.get(playerId);
        if (loc == null) return;

        BoreConfig boreConfig = boreManager.getBoreConfigByLocation(loc);
        if (boreConfig == null) return;

        // Buttons are looked up by the clicked item's material, not its slot, so two buttons
        // sharing a material resolve to the same entry.
        BoreGuiItem guiItem = boreConfig.getGuiItem(clicked.getType());
        if (guiItem != null) {
            switch (guiItem.getAction()) {
                case "start-dig":
                    boreManager.startBore(loc, p);
                    p.closeInventory();
                    break;

                case "cancel-digging":
                    // firstEmpty returns -1 when the player's inventory has no empty slot; the
                    // cancel is then refused and the GUI closed.
                    if (p.getInventory().firstEmpty() == -1) {
                        p.sendMessage(boreManager.getConfigManager().getMessage("no-slot-for-cancel"));
                        p.closeInventory();
                        return;
                    }

                    ItemMeta meta = clicked.getItemMeta();
                    // The id is present only if createGui stamped it; without it the click just
                    // closes the GUI.
                    if (meta != null && meta.getPersistentDataContainer().has(boreUniqueIdKey, PersistentDataType.STRING)) {
                        String uniqueId = meta.getPersistentDataContainer().get(boreUniqueIdKey, PersistentDataType.STRING);
                        // The bore is resolved from the stamped id rather than from
                        // openBoreLocations.
                        Location boreLoc = boreManager.getBoreLocationByUniqueId(uniqueId);
                        if (boreLoc != null) {
                            boreManager.cancelBore(boreLoc, p);
                            p.sendMessage(boreManager.getConfigManager().getMessage("cancel-digging-success"));
                        }
                    }
                    p.closeInventory();
                    break;

                // "none" and any unknown action do nothing, but the click stays cancelled.
                case "none":
                    break;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        UUID playerId = event.getPlayer().getUniqueId();
        Inventory trackedGui = openBoreGuis.get(playerId);
        // Tracking is cleared only when the closed inventory is the tracked one; closing some
        // other inventory leaves it intact.
        if (trackedGui != null && trackedGui.equals(event.getInventory())) {
            openBoreGuis.remove(playerId);
            openBoreLocations.remove(playerId);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item.getType() != Material.PLAYER_HEAD) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getDisplayName() == null) {
            return;
        }
        ConfigManager configManager = boreManager.getConfigManager();
        if (configManager == null) {
            event.getPlayer().sendMessage(boreManager.getConfigManager().getMessage("config-unavailable"));
            return;
        }
        // Any head whose stripped name matches a config is refused as a block, so bore heads are
        // used only through the right-click path.
        for (BoreConfig config : configManager.getBoreConfigs().values()) {
            String itemDisplayName = stripFormatting(meta.getDisplayName());
            String configDisplayName = stripFormatting(config.getHeadDisplayName());
            if (itemDisplayName.equals(configDisplayName)) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(boreManager.getConfigManager().getMessage("cannot-place-item"));
                return;
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Location loc = block.getLocation();
        Player player = event.getPlayer();
        // Protection is checked in order: bore block, then markup block, then linked barrel; the
        // first match cancels and reports.
        if (boreManager.boreLocations.containsKey(loc)) {
            BoreConfig boreConfig = boreManager.getBoreConfigByLocation(loc);
            // The bore is protected only while the block still has the config's bore block type.
            if (boreConfig != null && block.getType() == boreConfig.getBoreBlock()) {
                event.setCancelled(true);
                player.sendMessage(boreManager.getConfigManager().getMessage("cannot-break-bore"));
                return;
            }
        }
        if (boreManager.isMarkupBlock(loc)) {
            event.setCancelled(true);
            player.sendMessage(boreManager.getConfigManager().getMessage("cannot-break-markup"));
            return;
        }
        if (block.getType() == Material.BARREL) {
            if (boreManager.getStorageManager().getBoreLocationByBarrel(loc) != null) {
                event.setCancelled(true);
                player.sendMessage(boreManager.getConfigManager().getMessage("cannot-break-barrel"));
                return;
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand)) return;
        ArmorStand stand = (ArmorStand) event.getEntity();
        // Linear scan of drill stands compared by identity; damage to any drill stand is
        // cancelled.
        for (Location loc : boreManager.getDrillStands().keySet()) {
            if (boreManager.getDrillStands().get(loc) == stand) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (!(event.getRightClicked() instanceof ArmorStand)) return;
        ArmorStand stand = (ArmorStand) event.getRightClicked();
        // Same identity scan as for damage, so drill stands cannot be interacted with.
        for (Location loc : boreManager.getDrillStands().keySet()) {
            if (boreManager.getDrillStands().get(loc) == stand) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private Inventory createGui(BoreConfig boreConfig, Player player, Location loc) {
        // A null result here is reported by the caller as gui-error.
        if (boreConfig == null || boreConfig.getGuiSize() <= 0) {
            return null;
        }

        String guiTitle = boreConfig.getGuiTitle();
        // Bukkit requires chest-like sizes to be a multiple of 9; other positive sizes make
        // createInventory throw.
        Inventory gui = Bukkit.createInventory(null, boreConfig.getGuiSize(), guiTitle);
        String uniqueId = boreManager.getBoreUniqueId(loc);

        for (Map.Entry<Integer, BoreGuiItem> entry : boreConfig.getGuiItems().entrySet()) {
            int slot = entry.getKey();
            BoreGuiItem item = entry.getValue();
            // Slots outside 0..size-1 are skipped without notice.
            if (slot >= 0 && slot < boreConfig.getGuiSize()) {
                ItemStack guiItem = new ItemStack(item.getMaterial());
                ItemMeta meta = guiItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(item.getDisplayName());
                    meta.setLore(item.getLore());
                    // Only cancel-digging buttons get the bore's unique id, which onInventoryClick
                    // reads back.
                    if (item.getAction().equals("cancel-digging") && uniqueId != null) {
                        PersistentDataContainer data = meta.getPersistentDataContainer();
                        data.set(boreUniqueIdKey, PersistentDataType.STRING, uniqueId);
                    }
                    guiItem.setItemMeta(meta);
                }
                gui.setItem(slot, guiItem);
            }
        }
        return gui;
    }

    /**
     * Example: "§6<SOLID:#FFAA00>Drill" loses "§6", then the SOLID tag, giving "Drill"; null
     * becomes "", so it equals only a name that strips to empty.
     */
    private String stripFormatting(String text) {
        if (text == null) return "";

        // Removes only lowercase §-codes; ChatColor.stripColor below handles the rest.
        text = text.replaceAll("§[0-9a-fk-or]", ""); // Убираем §-коды

        // Обрабатываем SOLID
        Pattern solidPattern = Pattern.compile("<SOLID:#[0-9A-Fa-f]{6}>(.*?)(?=<SOLID:#[0-9A-Fa-f]{6}>|$)");
        text = solidPattern.matcher(text).replaceAll("$1");

        // Обрабатываем GRADIENT
        Pattern gradientPattern = Pattern.compile("<GRADIENT:#[0-9A-Fa-f]{6}>(.*?)</GRADIENT:#[0-9A-Fa-f]{6}>");
        text = gradientPattern.matcher(text).replaceAll("$1");

        text = ChatColor.stripColor(text); // Убираем остальные цвета
        return text.trim();
    }
}
