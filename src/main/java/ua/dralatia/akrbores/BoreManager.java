/*
 * Places, runs and removes block-based digging machines ("bores") on a Bukkit server, keeping all
 * runtime state in concurrent maps keyed by the bore's block-aligned Location. startBorePlacement
 * validates the spot (solid ground, known config, no duplicate, WorldGuard regions, free space and
 * overlap), then records owner and id, force-loads chunks, sets the bore block, asks
 * StorageManager for a barrel and spawns a textured drill stand, laying the markup ring one second
 * later. startBore adds two hologram stands and schedules a BoreTask. cancelBore and
 * cancelBoreWithReturn strip that location from every map, release its chunks and clear its
 * blocks; cleanup applies the latter to every bore.
 */
package ua.dralatia.akrbores;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Every per-bore map shares the same key, so a lookup only hits when given the exact Location
 * stored at placement: the block position one above the player's feet block, with whole-number
 * coordinates.
 */
public class BoreManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private StorageManager storageManager;
    /**
     * Owner UUID per bore; an entry here is what counts as a placed bore for isMarkupBlock,
     * overlap checks and cleanup.
     */
    public final Map<Location, UUID> boreLocations = new ConcurrentHashMap<>();
    /**
     * A key is present only while a dig task is registered; startBore refuses to start a second
     * one for the same location.
     */
    private final Map<Location, BukkitRunnable> boreTasks = new ConcurrentHashMap<>();
    private final Map<Location, ArmorStand> drillStands = new ConcurrentHashMap<>();
    /**
     * Each inner map holds exactly two stands from startBore, under the keys "progress" and
     * "blocks".
     */
    private final Map<Location, Map<String, ArmorStand>> progressStands = new ConcurrentHashMap<>();
    private final Map<Location, String> boreUniqueIds = new ConcurrentHashMap<>();
    /**
     * Latest count pushed in through updateBlocksDestroyed; entries are dropped on cancel and
     * missing entries read as 0.
     */
    private final Map<Location, Integer> blocksDestroyedMap = new ConcurrentHashMap<>();
    /**
     * Key named "bore_head" in the plugin's namespace, set to byte 1 on heads built by
     * createBoreHead.
     */
    private final NamespacedKey boreHeadKey;

    // Для отслеживания загруженных чанков
    private final Map<Location, List<Location>> loadedChunks = new ConcurrentHashMap<>();

    /**
     * The storage manager is not final and can be swapped later with setStorageManager; placement
     * and cancellation always use the current one.
     */
    public BoreManager(JavaPlugin plugin, ConfigManager configManager, StorageManager storageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.boreHeadKey = new NamespacedKey(plugin, "bore_head");
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    /**
     * Overwrites any earlier value; the count is not accumulated here.
     */
    public void updateBlocksDestroyed(Location location, int blocksDestroyed) {
        blocksDestroyedMap.put(location, blocksDestroyed);
    }

    public int getBlocksDestroyed(Location location) {
        return blocksDestroyedMap.getOrDefault(location, 0);
    }

    /**
     * Returns the live map rather than a copy, so callers' changes alter this manager's state.
     */
    public Map<Location, ArmorStand> getDrillStands() {
        return drillStands;
    }

    /**
     * Also the live map; the inner map for a bore has "progress" and "blocks" entries.
     */
    public Map<Location, Map<String, ArmorStand>> getProgressStands() {
        return progressStands;
    }

    /**
     * False for unknown locations, because containsKey is checked before get so equals is never
     * called on null.
     */
    public boolean isBoreOwner(Location loc, UUID playerId) {
        return boreLocations.containsKey(loc) && boreLocations.get(loc).equals(playerId);
    }

    public String getBoreUniqueId(Location loc) {
        return boreUniqueIds.get(loc);
    }

    /**
     * Linear scan over all ids; returns the first matching key in map iteration order, or null
     * when no bore has that id.
     */
    public Location getBoreLocationByUniqueId(String uniqueId) {
        for (Map.Entry<Location, String> entry : boreUniqueIds.entrySet()) {
            if (entry.getValue().equals(uniqueId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public BoreConfig getBoreConfigByLocation(Location loc) {
        return configManager.getBoreConfigByLocation(loc);
    }

    /**
     * The ring is the outline of a markupSizeX by markupSizeZ rectangle one block below the bore.
     * Example: size 5 at x=10 gives xStart 8 and xEnd 13, so ring columns are x=8 and x=12; with
     * size 4, xStart 8 and xEnd 12 put the ring at x=8 and x=11. The first bore whose ring
     * contains loc decides the answer by comparing the block's type with the markup block.
     */
    public boolean isMarkupBlock(Location loc) {
        for (Location boreLoc : boreLocations.keySet()) {
            BoreConfig config = getBoreConfigByLocation(boreLoc);
            if (config == null) continue;
            int xStart = boreLoc.getBlockX() - (config.getMarkupSizeX() / 2);
            int zStart = boreLoc.getBlockZ() - (config.getMarkupSizeZ() / 2);
            int xEnd = xStart + config.getMarkupSizeX();
            int zEnd = zStart + config.getMarkupSizeZ();
            int y = boreLoc.getBlockY() - 1;

            if (loc.getBlockY() == y && loc.getBlockX() >= xStart && loc.getBlockX() < xEnd &&
                    loc.getBlockZ() >= zStart && loc.getBlockZ() < zEnd &&
                    (loc.getBlockX() == xStart || loc.getBlockX() == xEnd - 1 ||
                            loc.getBlockZ() == zStart || loc.getBlockZ() == zEnd - 1)) {
                return loc.getBlock().getType() == config.getMarkupBlock();
            }
        }
        return false;
    }

    /**
     * Returns null when the item has no SkullMeta; otherwise the head carries the config's name,
     * lore and head texture plus the bore_head marker.
     */
    public ItemStack createBoreHead(BoreConfig boreConfig) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) return null;
        meta.setDisplayName(boreConfig.getHeadDisplayName());
        meta.setLore(boreConfig.getHeadLore());
        applySkullTexture(meta, boreConfig.getHeadTexture());
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(boreHeadKey, PersistentDataType.BYTE, (byte) 1);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Two routes. The main one builds an authlib GameProfile with a random UUID, an empty name and
     * a "textures" property, then writes it into the meta's profile field by reflection. If that
     * throws NoSuchMethodError, the skin URL is pulled from the texture value and set through
     * Bukkit's PlayerProfile and setOwnerProfile. Any other failure is logged and the head keeps
     * no texture.
     */
    private void applySkullTexture(SkullMeta meta, String textureValue) {
        try {
            // Build a GameProfile carrying the textures property
            GameProfile profile = new GameProfile(UUID.randomUUID(), "");
            profile.getProperties().put("textures", new Property("textures", textureValue));

            // Set the profile via reflection on the runtime class
            Field profileField = findProfileField(meta.getClass());
            // A null result means neither a field name nor a field type matched anywhere in the
            // meta's class hierarchy.
            if (profileField != null) {
                profileField.setAccessible(true);
                // Try set directly if field type is GameProfile
                Class<?> fieldType = profileField.getType();
                if (fieldType.equals(GameProfile.class)) {
                    profileField.set(meta, profile);
                } else {
                    // If field is a wrapper (ResolvableProfile), try to construct it
                    try {
                        // Wraps the profile when the field's type has a constructor taking a
                        // GameProfile.
                        Constructor<?> ctor = fieldType.getDeclaredConstructor(GameProfile.class);
                        ctor.setAccessible(true);
                        Object wrapped = ctor.newInstance(profile);
                        profileField.set(meta, wrapped);
                    } catch (Exception ex) {
                        // Last resort: use the first declared constructor
                        Constructor<?>[] ctors = fieldType.getDeclaredConstructors();
                        // When the type declares no constructors at all, the field is left
                        // unchanged and nothing is logged.
                        if (ctors.length > 0) {
                            ctors[0].setAccessible(true);
                            profileField.set(meta, ctors[0].newInstance(profile));
                        }
                    }
                }
            } else {
                plugin.getLogger().warning("Could not find profile field in SkullMeta — texture will not be applied.");
            }
        } catch (NoSuchMethodError e) {
            // Fallback to the Bukkit PlayerProfile / setOwnerProfile API
            try {
                // Null here means the value was not valid base64 or held no texture URL, so the
                // warning below is logged.
                String skinUrl = extractSkinUrl(textureValue);
                if (skinUrl != null) {
                    PlayerProfile profile = plugin.getServer().createPlayerProfile(UUID.randomUUID(), "");
                    PlayerTextures textures = profile.getTextures();
                    // A malformed URL throws MalformedURLException, which the surrounding catch
                    // logs.
                    textures.setSkin(new URL(skinUrl));
                    profile.setTextures(textures);
                    meta.setOwnerProfile(profile);
                } else {
                    plugin.getLogger().warning("Could not decode skin URL from texture value — texture will not be applied.");
                }
            } catch (Exception e1) {
                plugin.getLogger().warning("Could not apply skull texture via PlayerProfile API: " + e1.getMessage());
            }
        } catch (Exception e) {
            // Reached for reflection errors such as IllegalAccessException, InstantiationException
            // or an exception thrown by the chosen constructor.
            plugin.getLogger().warning("Could not apply skull texture via reflection: " + e.getMessage());
        }
    }

    // Extracts the skin URL from a base64-encoded Minecraft textures JSON
    private String extractSkinUrl(String base64Value) {
        try {
            String json = new String(Base64.getDecoder().decode(base64Value));
            int start = json.indexOf("http://textures.minecraft.net/texture/");
            if (start == -1) start = json.indexOf("https://textures.minecraft.net/texture/");
            if (start == -1) return null;
            // Find the closing quote after the URL start
            int end = json.indexOf('"', start);
            if (end == -1) return null;
            String url = json.substring(start, end);
            // Convert http to https
            return url.replace("http://", "https://");
        } catch (Exception e) {
            plugin.getLogger().warning("Could not decode skin URL from texture value: " + e.getMessage());
            return null;
        }
    }

    // Helper: try find a field in the runtime class (and superclasses) that represents the profile
    private Field findProfileField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // common names seen in modern implementations
            for (String name : new String[]{"profile", "resolvableProfile"}) {
                try {
                    return c.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {}
            }
        }

        // If not found by names, try to find a field whose type name contains "Profile"
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String typeName = f.getType().getSimpleName();
                if (f.getType().equals(GameProfile.class) || typeName.contains("Profile")) {
                    return f;
                }
            }
        }
        return null;
    }

    public void cleanup() {
        // Iterates over a copy of the keys because cancelBoreWithReturn removes entries from
        // boreLocations. The null player means barrels are removed and blocks cleared, but no head
        // is handed back.
        for (Location loc : new ArrayList<>(boreLocations.keySet())) {
            cancelBoreWithReturn(loc, null);
        }

        // By this point only tasks, stands and ids stored under locations with no boreLocations
        // entry remain; these are cancelled and removed without touching blocks.
        for (BukkitRunnable task : boreTasks.values()) {
            task.cancel();
        }
        boreTasks.clear();

        for (ArmorStand stand : drillStands.values()) {
            stand.remove();
        }
        drillStands.clear();

        for (Map<String, ArmorStand> holograms : progressStands.values()) {
            holograms.values().forEach(ArmorStand::remove);
        }
        progressStands.clear();
        boreUniqueIds.clear();
        blocksDestroyedMap.clear();

        // Разгруз всех чанков
        for (List<Location> chunks : loadedChunks.values()) {
            for (Location chunkLoc : chunks) {
                World world = chunkLoc.getWorld();
                if (world != null) {
                    // Stored chunk origins are multiples of 16, so shifting right by 4 gives back
                    // the original chunk coordinate.
                    int chunkX = chunkLoc.getBlockX() >> 4;
                    int chunkZ = chunkLoc.getBlockZ() >> 4;
                    world.setChunkForceLoaded(chunkX, chunkZ, false);
                }
            }
        }
        loadedChunks.clear();
    }

    /**
     * Yields 10,000,000 plus a value in [0, 90,000,000), so every id is an 8-digit decimal string
     * from 10000000 to 99999999.
     */
    private String generateUniqueId() {
        Random random = new Random();
        int id = 10000000 + random.nextInt(90000000);
        return String.valueOf(id);
    }

    // Загрузка чанков для зоны буринга и барабана
    private void forceLoadChunks(Location loc, BoreConfig boreConfig) {
        World world = loc.getWorld();
        if (world == null) return;

        // Определяем границы зоны буринга с учётом markup-блоков
        int xStart = loc.getBlockX() - (int) Math.max(boreConfig.getDigAreaX() / 2.0, boreConfig.getMarkupSizeX() / 2.0);
        int xEnd = loc.getBlockX() + (int) Math.max(boreConfig.getDigAreaX() / 2.0, boreConfig.getMarkupSizeX() / 2.0);
        int zStart = loc.getBlockZ() - (int) Math.max(boreConfig.getDigAreaZ() / 2.0, boreConfig.getMarkupSizeZ() / 2.0);
        int zEnd = loc.getBlockZ() + (int) Math.max(boreConfig.getDigAreaZ() / 2.0, boreConfig.getMarkupSizeZ() / 2.0);

        // Добавляем зону барабана (смещение +5 по X)
        int barrelX = loc.getBlockX() + 5;
        // Only X is widened, because the barrel is offset along X alone.
        xStart = Math.min(xStart, barrelX);
        xEnd = Math.max(xEnd, barrelX);

        // Вычисляем чанки для загрузки
        List<Location> chunks = new ArrayList<>();
        for (int x = xStart >> 4; x <= xEnd >> 4; x++) {
            for (int z = zStart >> 4; z <= zEnd >> 4; z++) {
                world.setChunkForceLoaded(x, z, true);
                chunks.add(new Location(world, x << 4, loc.getBlockY(), z << 4));
            }
        }
        // A second call for the same bore, as startBore makes, replaces the earlier list.
        loadedChunks.put(loc, chunks);
    }

    // Разгруз чанков
    private void unloadChunks(Location loc) {
        // Removing the list first makes a repeated call a no-op.
        List<Location> chunks = loadedChunks.remove(loc);
        if (chunks != null) {
            for (Location chunkLoc : chunks) {
                World world = chunkLoc.getWorld();
                if (world != null) {
                    int chunkX = chunkLoc.getBlockX() >> 4;
                    int chunkZ = chunkLoc.getBlockZ() >> 4;
                    world.setChunkForceLoaded(chunkX, chunkZ, false);
                }
            }
        }
    }

    // Проверка пересечения новой зоны ямы с существующими ямами
    private boolean isAreaIntersectingOrWithinExisting(Location newLoc, BoreConfig newBoreConfig) {
        World world = newLoc.getWorld();
        if (world == null) return true;

        int newXStart = newLoc.getBlockX() - newBoreConfig.getDigAreaX() / 2;
        int newXEnd = newXStart + newBoreConfig.getDigAreaX();
        int newYStart = newLoc.getBlockY() - newBoreConfig.getDigAreaY();
        int newYEnd = newLoc.getBlockY();
        int newZStart = newLoc.getBlockZ() - newBoreConfig.getDigAreaZ() / 2;
        int newZEnd = newZStart + newBoreConfig.getDigAreaZ();

        for (Location existingLoc : boreLocations.keySet()) {
            // The new location is skipped so a bore is never compared with itself.
            if (existingLoc.equals(newLoc)) continue;

            BoreConfig existingConfig = getBoreConfigByLocation(existingLoc);
            if (existingConfig == null) continue;

            int existingXStart = existingLoc.getBlockX() - existingConfig.getDigAreaX() / 2;
            int existingXEnd = existingXStart + existingConfig.getDigAreaX();
            int existingYStart = existingLoc.getBlockY() - existingConfig.getDigAreaY();
            int existingYEnd = existingLoc.getBlockY();
            int existingZStart = existingLoc.getBlockZ() - existingConfig.getDigAreaZ() / 2;
            int existingZEnd = existingZStart + existingConfig.getDigAreaZ();

            boolean intersects = (newXEnd > existingXStart && newXStart < existingXEnd) &&
                    (newYEnd > existingYStart && newYStart < existingYEnd) &&
                    (newZEnd > existingZStart && newZStart < existingZEnd);

            if (intersects) {
                return true;
            }

            // Catches a center that lies inside an existing pit even when the boxes don't overlap;
            // Y is inclusive at the top here, so a center at the existing bore's own level counts.
            boolean isWithin = (newLoc.getBlockX() >= existingXStart && newLoc.getBlockX() < existingXEnd) &&
                    (newLoc.getBlockY() >= existingYStart && newLoc.getBlockY() <= existingYEnd) &&
                    (newLoc.getBlockZ() >= existingZStart && newLoc.getBlockZ() < existingZEnd);

            if (isWithin) {
                return true;
            }
        }
        return false;
    }

    // Проверка свободного места для установки ямы
    private boolean checkFreeSpaceForBore(Location loc, BoreConfig boreConfig, Player player) {
        World world = loc.getWorld();
        if (world == null) {
            player.sendMessage(configManager.getMessage("bore-no-space"));
            return false;
        }

        if (isAreaIntersectingOrWithinExisting(loc, boreConfig)) {
            player.sendMessage(configManager.getMessage("bore-overlap"));
            return false;
        }

        if (!loc.getBlock().isEmpty()) {
            player.sendMessage(configManager.getMessage("bore-no-space"));
            return false;
        }

        int xStart = loc.getBlockX() - (boreConfig.getMarkupSizeX() / 2);
        int zStart = loc.getBlockZ() - (boreConfig.getMarkupSizeZ() / 2);
        int y = loc.getBlockY() - 1;

        // Список блоков, которые можно заменить
        List<Material> allowedBlocks = Arrays.asList(
                Material.GRASS_BLOCK,
                Material.DIRT,
                Material.STONE
        );

        for (int x = xStart; x < xStart + boreConfig.getMarkupSizeX(); x++) {
            for (int z = zStart; z < zStart + boreConfig.getMarkupSizeZ(); z++) {
                // Only ring blocks are checked; the interior of the rectangle may hold anything.
                if (x == xStart || x == xStart + boreConfig.getMarkupSizeX() - 1 ||
                        z == zStart || z == zStart + boreConfig.getMarkupSizeZ() - 1) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!block.isEmpty() && !allowedBlocks.contains(block.getType())) {
                        player.sendMessage(configManager.getMessage("bore-no-space"));
                        return false;
                    }
                }
            }
        }

        Location barrelLoc = loc.clone().add(5, 0, 0);
        if (!barrelLoc.getBlock().isEmpty()) {
            player.sendMessage(configManager.getMessage("bore-no-space"));
            return false;
        }

        return true;
    }

    // Проверка защищенных регионов
    private boolean isInProtectedRegion(Location loc, Player player, BoreConfig boreConfig) {
        try {
            WorldGuard worldGuard = WorldGuard.getInstance();
            if (worldGuard == null) {
                return false;
            }

            RegionContainer container = worldGuard.getPlatform().getRegionContainer();
            if (container == null) {
                return false;
            }

            com.sk89q.worldedit.world.World adaptedWorld = BukkitAdapter.adapt(loc.getWorld());

            ApplicableRegionSet centerRegions = container.get(adaptedWorld).getApplicableRegions(BukkitAdapter.asBlockVector(loc));
            if (centerRegions.size() > 0) {
                return true;
            }

            int xStart = loc.getBlockX() - (boreConfig.getMarkupSizeX() / 2);
            int xEnd = xStart + boreConfig.getMarkupSizeX();
            int zStart = loc.getBlockZ() - (boreConfig.getMarkupSizeZ() / 2);
            int zEnd = zStart + boreConfig.getMarkupSizeZ();
            int y = loc.getBlockY() - 1;

            for (int x = xStart; x < xEnd; x++) {
                for (int z = zStart; z < zEnd; z++) {
                    if (x == xStart || x == xEnd - 1 || z == zStart || z == zEnd - 1) {
                        Location markupLoc = new Location(loc.getWorld(), x, y, z);
                        ApplicableRegionSet markupRegions = container.get(adaptedWorld).getApplicableRegions(BukkitAdapter.asBlockVector(markupLoc));
                        if (markupRegions.size() > 0) {
                            return true;
                        }
                    }
                }
            }

            Location barrelLoc = loc.clone().add(5, 0, 0);
            ApplicableRegionSet barrelRegions = container.get(adaptedWorld).getApplicableRegions(BukkitAdapter.asBlockVector(barrelLoc));
            return barrelRegions.size() > 0;
        } catch (NoClassDefFoundError | NullPointerException e) {
            return false;
        }
    }

    /**
     * Standing with feet in block y=64 places the bore at y=65 and requires the block at y=63 to
     * be something other than AIR. Every rejection gives boreHead back to the inventory, or drops
     * it at the player when it does not fit.
     */
    public void startBorePlacement(Player player, String boreId, ItemStack boreHead) {
        Location loc = player.getLocation().getBlock().getLocation();
        loc.setY(loc.getBlockY() + 1);

        Location blockBelow = player.getLocation().getBlock().getLocation().add(0, -1, 0);
        // Only Material.AIR counts here; other air variants pass this check.
        if (blockBelow.getBlock().getType() == Material.AIR) {
            player.sendMessage(configManager.getMessage("bore-in-air"));
            if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                player.sendMessage(configManager.getMessage("give-inventory-full"));
            }
            return;
        }

        BoreConfig boreConfig = configManager.getBoreConfig(boreId);
        if (boreConfig == null) {
            player.sendMessage(configManager.getMessage("set-bore-not-found", "%bore_id%", boreId));
            if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                player.sendMessage(configManager.getMessage("give-inventory-full"));
            }
            return;
        }

        if (boreLocations.containsKey(loc)) {
            player.sendMessage(configManager.getMessage("bore-already-exists"));
            if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                player.sendMessage(configManager.getMessage("give-inventory-full"));
            }
            return;
        }

        if (isInProtectedRegion(loc, player, boreConfig)) {
            player.sendMessage(configManager.getMessage("bore-in-protected-region"));
            if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                player.sendMessage(configManager.getMessage("give-inventory-full"));
            }
            return;
        }

        if (!checkFreeSpaceForBore(loc, boreConfig, player)) {
            if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                player.sendMessage(configManager.getMessage("give-inventory-full"));
            }
            return;
        }

        // The id is stored before the block is set so the barrel and the placement message can
        // both carry it.
        String uniqueId = generateUniqueId();
        boreUniqueIds.put(loc, uniqueId);

        // Загрузка чанков для зоны буринга
        forceLoadChunks(loc, boreConfig);

        loc.getBlock().setType(boreConfig.getBoreBlock());
        boreLocations.put(loc, player.getUniqueId());
        player.sendMessage(configManager.getMessage("bore-placed", "%bore_id%", boreId, "%unique_id%", uniqueId));
        // The barrel is created after the owner is recorded, using the same id and owner.
        storageManager.createBarrel(loc, boreConfig, uniqueId, player.getUniqueId());

        Location teleportLoc = loc.clone();
        // Puts the player two blocks above the bore block, at the block's corner coordinates,
        // clear of the bore itself.
        teleportLoc.setY(loc.getBlockY() + 2);
        player.teleport(teleportLoc);

        // Centered on the block with the config's height offset; as a marker stand that does not
        // despawn, it lasts until a cancel or cleanup removes it.
        Location standLoc = loc.clone().add(0.5, boreConfig.getStandHeightOffset(), 0.5);
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(standLoc, EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setMarker(true);
        stand.setRemoveWhenFarAway(false);
        stand.setCanPickupItems(false);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(boreConfig.getHeadDisplayName());
            // Uses the drill texture rather than the item head texture, and adds no bore_head
            // marker, so this helmet is display-only.
            applySkullTexture(meta, boreConfig.getDrillTexture());
            head.setItemMeta(meta);
            stand.setHelmet(head);
        }
        drillStands.put(loc, stand);

        spawnCenterParticles(loc, boreConfig);

        // The ring is laid 20 ticks after placement instead of at once.
        new BukkitRunnable() {
            @Override
            public void run() {
                createMarkup(loc, boreConfig);
            }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * The config names a Particle constant; an unknown name throws IllegalArgumentException, which
     * is swallowed, so nothing spawns. Each of particleDensity rounds spawns particleCount
     * particles at a random point within ±1 block of the center, half a block up, with zero spread
     * and particleSpeed as the extra value.
     */
    protected void spawnCenterParticles(Location loc, BoreConfig boreConfig) {
        World world = loc.getWorld();
        if (world == null) return;

        try {
            Particle particle = Particle.valueOf(boreConfig.getCenterParticle());
            for (int i = 0; i < boreConfig.getParticleDensity(); i++) {
                double offsetX = (Math.random() - 0.5) * 2.0;
                double offsetZ = (Math.random() - 0.5) * 2.0;
                world.spawnParticle(
                        particle,
                        loc.clone().add(0.5 + offsetX, 0.5, 0.5 + offsetZ),
                        boreConfig.getParticleCount(),
                        0, 0, 0,
                        boreConfig.getParticleSpeed()
                );
            }
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Same pattern as spawnCenterParticles, but uses the stand particle and a tighter jitter of
     * ±0.25 around the stand's own location.
     */
    protected void spawnStandParticles(ArmorStand stand, BoreConfig boreConfig) {
        if (stand == null) return;
        World world = stand.getWorld();
        if (world == null) return;

        try {
            Particle particle = Particle.valueOf(boreConfig.getStandParticle());
            for (int i = 0; i < boreConfig.getParticleDensity(); i++) {
                double offsetX = (Math.random() - 0.5) * 0.5;
                double offsetY = (Math.random() - 0.5) * 0.5;
                double offsetZ = (Math.random() - 0.5) * 0.5;
                world.spawnParticle(
                        particle,
                        stand.getLocation().add(offsetX, offsetY, offsetZ),
                        boreConfig.getParticleCount(),
                        0, 0, 0,
                        boreConfig.getParticleSpeed()
                );
            }
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Overwrites every block on the ring outline one level below the bore, whatever it was, with
     * the markup block.
     */
    private void createMarkup(Location loc, BoreConfig boreConfig) {
        World world = loc.getWorld();
        int xStart = loc.getBlockX() - (boreConfig.getMarkupSizeX() / 2);
        int zStart = loc.getBlockZ() - (boreConfig.getMarkupSizeZ() / 2);
        int y = loc.getBlockY() - 1;

        for (int x = xStart; x < xStart + boreConfig.getMarkupSizeX(); x++) {
            for (int z = zStart; z < zStart + boreConfig.getMarkupSizeZ(); z++) {
                if (x == xStart || x == xStart + boreConfig.getMarkupSizeX() - 1 ||
                        z == zStart || z == zStart + boreConfig.getMarkupSizeZ() - 1) {
                    world.getBlockAt(x, y, z).setType(boreConfig.getMarkupBlock());
                }
            }
        }
    }

    /**
     * Only the running-task check guards against duplicates; calling again after a cancel starts
     * fresh.
     */
    public void startBore(Location loc, Player player) {
        if (boreTasks.containsKey(loc)) {
            player.sendMessage(configManager.getMessage("bore-already-running"));
            return;
        }

        BoreConfig boreConfig = configManager.getBoreConfigByLocation(loc);
        if (boreConfig == null) {
            player.sendMessage(configManager.getMessage("bore-error"));
            return;
        }

        // Загрузка чанков при запуске буринга
        forceLoadChunks(loc, boreConfig);

        Map<String, ArmorStand> holograms = new HashMap<>();

        Location progressLoc = loc.clone().add(0.5, boreConfig.getProgressHologramYOffset(), 0.5);
        ArmorStand progressHologram = (ArmorStand) loc.getWorld().spawnEntity(progressLoc, EntityType.ARMOR_STAND);
        progressHologram.setInvisible(true);
        progressHologram.setGravity(false);
        progressHologram.setInvulnerable(true);
        progressHologram.setMarker(true);
        progressHologram.setRemoveWhenFarAway(false);
        progressHologram.setCanPickupItems(false);
        String initialProgressText = boreConfig.getProgressText()
                .replace("%progress-present%", "0.00");
        progressHologram.setCustomName(initialProgressText);
        progressHologram.setCustomNameVisible(true);
        holograms.put("progress", progressHologram);

        Location blocksLoc = loc.clone().add(0.5, boreConfig.getBlocksHologramYOffset(), 0.5);
        ArmorStand blocksHologram = (ArmorStand) loc.getWorld().spawnEntity(blocksLoc, EntityType.ARMOR_STAND);
        blocksHologram.setInvisible(true);
        blocksHologram.setGravity(false);
        blocksHologram.setInvulnerable(true);
        blocksHologram.setMarker(true);
        blocksHologram.setRemoveWhenFarAway(false);
        blocksHologram.setCanPickupItems(false);
        // Computed as a long so large dig areas don't overflow int. Example: 10 by 5 by 10 shows
        // 500.
        long totalBlocks = (long) boreConfig.getDigAreaX() * boreConfig.getDigAreaY() * boreConfig.getDigAreaZ();
        String initialBlocksText = boreConfig.getBlocksText()
                .replace("%blocks-destroyed%", "0")
                .replace("%region-blocks%", String.valueOf(totalBlocks));
        blocksHologram.setCustomName(initialBlocksText);
        blocksHologram.setCustomNameVisible(true);
        holograms.put("blocks", blocksHologram);

        // Stored before the task starts so the holograms exist for its first run.
        progressStands.put(loc, holograms);

        // The task gets this manager, so it can read and update the state held here.
        BukkitRunnable task = new BoreTask(loc, this, plugin, boreConfig.getDigSpeed(), player);
        boreTasks.put(loc, task);
        // The period is 20 divided by digSpeed using integer division, so digSpeed must be
        // non-zero. Example: 4 gives 5 ticks and 3 gives 6.
        task.runTaskTimer(plugin, 0L, 20L / boreConfig.getDigSpeed());
        player.sendMessage(configManager.getMessage("bore-started", "%unique_id%", getBoreUniqueId(loc)));
    }

    /**
     * Unlike cancelBoreWithReturn, this leaves the StorageManager barrel in place.
     */
    public void cancelBore(Location loc, Player player) {
        // Runtime state and force-loaded chunks are dropped before the config lookup. If that
        // lookup returns null, blocks and the player's head are left untouched.
        BukkitRunnable task = boreTasks.remove(loc);
        if (task != null) {
            task.cancel();
        }
        ArmorStand stand = drillStands.remove(loc);
        if (stand != null) {
            stand.remove();
        }
        Map<String, ArmorStand> holograms = progressStands.remove(loc);
        if (holograms != null) {
            holograms.values().forEach(hologram -> {
                if (hologram != null) hologram.remove();
            });
        }
        boreLocations.remove(loc);
        String uniqueId = boreUniqueIds.remove(loc);
        blocksDestroyedMap.remove(loc);

        // Разгруз чанков при отмене
        unloadChunks(loc);

        // Uses the location's world directly, so loc must carry a world.
        Block block = loc.getWorld().getBlockAt(loc);
        BoreConfig boreConfig = configManager.getBoreConfigByLocation(loc);
        if (block != null && boreConfig != null) {
            block.setType(Material.AIR);

            World world = loc.getWorld();
            if (world != null) {
                int xStart = loc.getBlockX() - (boreConfig.getMarkupSizeX() / 2);
                int y = loc.getBlockY() - 1;
                int zStart = loc.getBlockZ() - (boreConfig.getMarkupSizeZ() / 2);
                // Scans the whole rectangle one level down, not just the ring, and clears only
                // blocks matching the bore or markup material, so other blocks are left alone.
                for (int x = xStart; x < xStart + boreConfig.getMarkupSizeX(); x++) {
                    for (int z = zStart; z < zStart + boreConfig.getMarkupSizeZ(); z++) {
                        Block b = world.getBlockAt(x, y, z);
                        if (b != null && (b.getType() == boreConfig.getBoreBlock() || b.getType() == boreConfig.getMarkupBlock())) {
                            b.setType(Material.AIR);
                        }
                    }
                }
            }

            if (player != null) {
                // Hands back a fresh, marked head built from the config, not the original item;
                // when the inventory is full it is dropped at the player.
                ItemStack boreHead = createBoreHead(boreConfig);
                if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                    player.sendMessage(configManager.getMessage("give-inventory-full"));
                }
                // The success message needs the id, so it is sent only when the bore had one
                // recorded.
                if (uniqueId != null) {
                    player.sendMessage(configManager.getMessage("cancel-success", "%unique_id%", uniqueId));
                }
            }
        }
    }

    /**
     * Runs the same teardown as cancelBore, then also removes the barrel through StorageManager
     * once blocks are cleared. With a null player, as cleanup passes, nothing is handed back or
     * messaged.
     */
    public void cancelBoreWithReturn(Location loc, Player player) {
        BukkitRunnable task = boreTasks.remove(loc);
        if (task != null) {
            task.cancel();
        }
        ArmorStand stand = drillStands.remove(loc);
        if (stand != null) {
            stand.remove();
        }
        Map<String, ArmorStand> holograms = progressStands.remove(loc);
        if (holograms != null) {
            holograms.values().forEach(hologram -> {
                if (hologram != null) hologram.remove();
            });
        }
        boreLocations.remove(loc);
        String uniqueId = boreUniqueIds.remove(loc);
        blocksDestroyedMap.remove(loc);

        // Разгруз чанков при отмене
        unloadChunks(loc);

        Block block = loc.getWorld().getBlockAt(loc);
        BoreConfig boreConfig = configManager.getBoreConfigByLocation(loc);
        if (block != null && boreConfig != null) {
            block.setType(Material.AIR);

            World world = loc.getWorld();
            if (world != null) {
                int xStart = loc.getBlockX() - (boreConfig.getMarkupSizeX() / 2);
                int y = loc.getBlockY() - 1;
                int zStart = loc.getBlockZ() - (boreConfig.getMarkupSizeZ() / 2);
                for (int x = xStart; x < xStart + boreConfig.getMarkupSizeX(); x++) {
                    for (int z = zStart; z < zStart + boreConfig.getMarkupSizeZ(); z++) {
                        Block b = world.getBlockAt(x, y, z);
                        if (b != null && (b.getType() == boreConfig.getBoreBlock() || b.getType() == boreConfig.getMarkupBlock())) {
                            b.setType(Material.AIR);
                        }
                    }
                }
            }
            // Reached only when a config was found, so a bore whose config lookup fails keeps its
            // barrel.
            storageManager.removeBarrel(loc);

            if (player != null) {
                ItemStack boreHead = createBoreHead(boreConfig);
                if (boreHead != null && !player.getInventory().addItem(boreHead).isEmpty()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), boreHead);
                    player.sendMessage(configManager.getMessage("give-inventory-full"));
                }
                if (uniqueId != null) {
                    player.sendMessage(configManager.getMessage("cancel-success", "%unique_id%", uniqueId));
                }
            }
        }
    }
}
