/*
 * Loads plugin settings into memory and turns configured text into Minecraft color-coded strings.
 * The constructor makes sure messages.yml exists in the data folder, copying the bundled resource
 * or creating an empty file. reloadConfig then reads the message locale, the per-message enable
 * flags and each bore entry from config.yml into validated BoreConfig objects, skipping entries
 * that fail. Those objects are held in a map shared with callers. getMessage looks up localized
 * text, colorizes it and fills placeholders. colorize handles gradient tags, solid hex tags, bare
 * six-digit § codes and &-codes in that order, with applyGradient, hexToRGB and stripColorCodes as
 * helpers.
 */
package ua.dralatia.akrbores;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Keyed by the section name under bores; rebuilt from scratch on every reloadConfig and handed
     * out live by getBoreConfigs.
     */
    private Map<String, BoreConfig> boreConfigs = new HashMap<>();
    private File messagesFile;
    private FileConfiguration messagesConfig;
    /**
     * Maps a message key to its on/off flag from enabled-messages; keys not listed count as
     * enabled.
     */
    private Map<String, Boolean> enabledMessages = new HashMap<>();
    /**
     * Locale segment used in message paths such as messages.<locale>.<key>; defaults to ua.
     */
    private String currentLocale;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Must run before reloadConfig, which reloads from messagesFile and would otherwise have
        // no file to read.
        setupMessagesFile();
        reloadConfig();
    }

    private void setupMessagesFile() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            try {
                // Creates the data folder if it is missing, so the copy or empty-file creation
                // below has a parent directory.
                plugin.getDataFolder().mkdirs();
                try (InputStream in = plugin.getResource("messages.yml")) {
                    if (in != null) {
                        Files.copy(in, messagesFile.toPath());
                    } else {
                        messagesFile.createNewFile(); // Створюємо порожній файл, якщо ресурс відсутній
                    }
                }
            } catch (IOException e) {
                // A failure is only logged and does not stop construction.
                plugin.getLogger().severe("Failed to create messages.yml: " + e.getMessage());
            }
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadConfig() {
        // Rereads config.yml from disk before getConfig, so edits made while the server runs are
        // picked up.
        plugin.reloadConfig();
        // Old entries are dropped first, so a bore that was removed or is now invalid disappears
        // instead of keeping its previous settings.
        boreConfigs.clear();
        FileConfiguration config = plugin.getConfig();

        // Load messages from messages.yml
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        currentLocale = messagesConfig.getString("locale", "ua");
        loadEnabledMessages();

        ConfigurationSection boresSection = config.getConfigurationSection("bores");
        // With no bores section the map stays empty; messages have already been reloaded above.
        if (boresSection == null) return;

        for (String boreId : boresSection.getKeys(false)) {
            ConfigurationSection boreSection = boresSection.getConfigurationSection(boreId);
            if (boreSection == null) continue;

            // Any exception for one bore, including a non-numeric gui-items slot key rejected by
            // Integer.parseInt, skips only that bore after a warning, and the rest still load.
            try {
                // Validate bore block
                Material boreBlock = Material.getMaterial(boreSection.getString("bore-block", "FURNACE"));
                if (boreBlock == null) throw new IllegalArgumentException("Invalid bore-block");

                // Validate markup block
                Material markupBlock = Material.getMaterial(boreSection.getString("markup-block", "COBBLESTONE"));
                if (markupBlock == null) throw new IllegalArgumentException("Invalid markup-block");

                // Validate dig speed
                int digSpeed = boreSection.getInt("dig-speed", 1);
                if (digSpeed <= 0) throw new IllegalArgumentException("dig-speed must be greater than 0");

                // Parse bore head
                String headTexture = boreSection.getString("head-texture", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmRmYzY3MTJmOTRiMjc4YmE2MjM5YWJhMDQxMjZhM2JhZjAwMTExNWYzNTE0Mjk0ZDYxNWFmNzlkNmJmNGRhMCJ9fX0=");
                String headDisplayName = colorize(boreSection.getString("head-display-name", "&bBore 1 Level"));
                List<String> headLore = boreSection.getStringList("head-lore").stream()
                        .map(this::colorize)
                        .collect(Collectors.toList());
                // An empty or missing head-lore list gets one default line.
                if (headLore.isEmpty()) {
                    headLore.add(colorize("&fCreates a 16x16 bore!"));
                }

                // Parse special options
                boolean breakBedrock = boreSection.getBoolean("break-bedrock", false);
                boolean breakBarrier = boreSection.getBoolean("break-barrier", false);
                boolean breakCommandBlock = boreSection.getBoolean("break-command-block", false);

                // Parse GUI settings
                String guiTitle = colorize(boreSection.getString("gui-title", "&6Bore Menu"));
                int guiSize = boreSection.getInt("gui-size", 36);
                // Only 9, 18, 27, 36, 45 or 54 pass; for example 40 fails the modulo test and 63
                // fails the upper bound.
                if (guiSize % 9 != 0 || guiSize < 9 || guiSize > 54) {
                    throw new IllegalArgumentException("gui-size must be a multiple of 9 between 9 and 54");
                }

                ConfigurationSection guiItemsSection = boreSection.getConfigurationSection("gui-items");
                Map<Integer, BoreGuiItem> guiItems = new HashMap<>();
                if (guiItemsSection != null) {
                    for (String slotStr : guiItemsSection.getKeys(false)) {
                        int slot = Integer.parseInt(slotStr);
                        // Slots are zero-based, so with gui-size 36 the valid keys are 0 to 35 and
                        // 36 is rejected.
                        if (slot < 0 || slot >= guiSize) {
                            throw new IllegalArgumentException("Slot " + slot + " is out of gui-size bounds");
                        }
                        // A slot key holding a plain value rather than a section is skipped
                        // silently.
                        ConfigurationSection itemSection = guiItemsSection.getConfigurationSection(slotStr);
                        if (itemSection != null) {
                            Material material = Material.getMaterial(itemSection.getString("material", "STONE"));
                            if (material == null) throw new IllegalArgumentException("Invalid material for slot " + slot);
                            String displayName = colorize(itemSection.getString("display-name", "Item"));
                            List<String> lore = itemSection.getStringList("lore").stream()
                                    .map(this::colorize)
                                    .collect(Collectors.toList());
                            String action = itemSection.getString("action", "none");
                            guiItems.put(slot, new BoreGuiItem(material, displayName, lore, action));
                        }
                    }
                }

                // Parse additional settings
                String drillTexture = boreSection.getString("bore-drill-texture", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDBjOWM3ZTRhNGEzNmYwMTlkZTA0OTFkYTljOGFjYzk3YmZmNjY5YThiYmM1ZjQxNGNhYWQzNjE1Njg2MjU2NSJ9fX0=");
                double standHeightOffset = boreSection.getDouble("stand-height-offset", -0.5);
                // These numeric settings are taken as given; unlike dig-speed and gui-size they
                // get no range check here.
                int digAreaX = boreSection.getInt("dig-area-x", 8);
                int digAreaY = boreSection.getInt("dig-area-y", 8);
                int digAreaZ = boreSection.getInt("dig-area-z", 8);
                int markupSizeX = boreSection.getInt("markup-size-x", 8);
                int markupSizeZ = boreSection.getInt("markup-size-z", 8);
                String centerParticle = boreSection.getString("center-particle", "FLAME");
                String standParticle = boreSection.getString("stand-particle", "SMOKE_NORMAL");
                int particleDensity = boreSection.getInt("particle-density", 10);
                float particleSpeed = (float) boreSection.getDouble("particle-speed", 0.1);
                // Progress, blocks and barrel-title text are kept raw here, not colorized, unlike
                // the titles and lore above.
                String progressText = boreSection.getString("progress-text", "&eПрогрес: %progress-present%%");
                String blocksText = boreSection.getString("blocks-text", "&bБлоки: %blocks-destroyed%/%region-blocks%");
                double progressHologramYOffset = boreSection.getDouble("progress-hologram-y-offset", 1.5);
                double blocksHologramYOffset = boreSection.getDouble("blocks-hologram-y-offset", 1.0);
                int barrelSize = boreSection.getInt("barrel-size", 27);
                int particleCount = boreSection.getInt("particle-count", 8);
                String barrelTitle = boreSection.getString("barrel-title", "&aСховище бура");
                int maxDigY = boreSection.getInt("max-dig-y", 5);
                String breakSound = boreSection.getString("break-sound", "BLOCK_STONE_BREAK");

                BoreConfig boreConfig = new BoreConfig(
                        boreId, boreBlock, markupBlock, digSpeed, headTexture, headDisplayName, headLore,
                        breakBedrock, breakBarrier, breakCommandBlock, guiTitle, guiSize, guiItems, drillTexture,
                        standHeightOffset, digAreaX, digAreaY, digAreaZ, markupSizeX, markupSizeZ,
                        centerParticle, standParticle, particleDensity, particleSpeed, progressText, blocksText,
                        progressHologramYOffset, blocksHologramYOffset, barrelSize, particleCount, barrelTitle, maxDigY, breakSound
                );
                // Only reached when every check above passed, so the map holds validated entries
                // only.
                boreConfigs.put(boreId, boreConfig);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load bore configuration for " + boreId + ": " + e.getMessage());
            }
        }
    }

    private void loadEnabledMessages() {
        enabledMessages.clear();
        ConfigurationSection enabledSection = messagesConfig.getConfigurationSection("enabled-messages");
        if (enabledSection != null) {
            for (String key : enabledSection.getKeys(false)) {
                // A key whose value is not a boolean falls back to true.
                enabledMessages.put(key, enabledSection.getBoolean(key, true));
            }
        }
    }

    public String getMessage(String key, String... replacements) {
        // Disabled messages yield an empty string rather than null, so callers get empty text.
        if (!enabledMessages.getOrDefault(key, true)) return "";

        String message = messagesConfig.getString("messages." + currentLocale + "." + key);
        if (message == null) {
            // If the ua entry is also missing, the result is a red not-found notice naming the
            // key.
            message = messagesConfig.getString("messages.ua." + key, "&cMessage not found: " + key); // Fallback to Ukrainian
        }
        // Colorizing happens before substitution, so &-codes or tags inside replacement values
        // stay literal.
        message = colorize(message);
        // Replacements are read as placeholder/value pairs, and with an odd count the last one is
        // ignored; for example ("%count%", "5", "%x%") replaces only %count% with 5.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return message;
    }

    public String colorize(String message) {
        if (message == null) {
            return "";
        }

        // Process gradients: <GRADIENT:#FFFFFF>text</GRADIENT:#424242>
        Pattern gradientPattern = Pattern.compile("<GRADIENT:#([0-9A-Fa-f]{6})>(.*?)</GRADIENT:#([0-9A-Fa-f]{6})>");
        Matcher matcher = gradientPattern.matcher(message);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String startColor = matcher.group(1);
            String text = matcher.group(2);
            String endColor = matcher.group(3);
            String gradientText = applyGradient(text, startColor, endColor);
            // quoteReplacement stops the § characters, and any $ or backslash in the text, from
            // being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(gradientText));
        }
        matcher.appendTail(result);
        message = result.toString();

        // Process solid colors: <SOLID:#RRGGBB>
        message = message.replaceAll("<SOLID:#([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])>", "§x§$1§$2§$3§$4§$5§$6");

        // Expand §RRGGBB into §x§R§R§G§G§B§B
        message = message.replaceAll("§([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])([0-9A-Fa-f])", "§x§$1§$2§$3§$4§$5§$6");

        // Process legacy color codes
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Gives each visible character its own color, interpolated linearly from startColor to
     * endColor. The position is the count of visible characters before it divided by the visible
     * length minus one. For visible text "abc" going from 000000 to FF0000, b gets ratio 1/2 and
     * red (int)(255*0.5)=127, giving 7F0000, and c gets FF0000. A single visible character takes
     * the start color.
     */
    private String applyGradient(String text, String startColor, String endColor) {
        if (text.isEmpty()) {
            return text;
        }

        int[] startRGB = hexToRGB(startColor);
        int[] endRGB = hexToRGB(endColor);
        int length = stripColorCodes(text).length();
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A § and the character after it are copied as one unit, and neither is counted or
            // recolored.
            if (c == '§') {
                result.append(c).append(text.charAt(++i)); // Keep existing color codes
            } else {
                // The ratio runs from 0 at the first visible character to 1 at the last; the (int)
                // casts below truncate toward the start color.
                double ratio = length > 1 ? (double) stripColorCodes(text.substring(0, i)).length() / (length - 1) : 0;
                int r = (int) (startRGB[0] + (endRGB[0] - startRGB[0]) * ratio);
                int g = (int) (startRGB[1] + (endRGB[1] - startRGB[1]) * ratio);
                int b = (int) (startRGB[2] + (endRGB[2] - startRGB[2]) * ratio);
                String hex = String.format("%02X%02X%02X", r, g, b);
                // Each character is preceded by the §x§R§R§G§G§B§B hex color form, which adds 14
                // characters per visible character.
                result.append("§x§").append(hex.charAt(0)).append("§").append(hex.charAt(1))
                        .append("§").append(hex.charAt(2)).append("§").append(hex.charAt(3))
                        .append("§").append(hex.charAt(4)).append("§").append(hex.charAt(5)).append(c);
            }
        }

        return result.toString();
    }

    private int[] hexToRGB(String hex) {
        // Callers pass exactly six hex digits, as the gradient pattern enforces, and each pair
        // maps to a 0 to 255 channel.
        int r = Integer.parseInt(hex.substring(0, 2), 16);
        int g = Integer.parseInt(hex.substring(2, 4), 16);
        int b = Integer.parseInt(hex.substring(4, 6), 16);
        return new int[]{r, g, b};
    }

    private String stripColorCodes(String text) {
        // Removes § codes and any leftover gradient or solid tags, so only visible characters are
        // counted.
        String stripped = ChatColor.stripColor(text);
        stripped = stripped.replaceAll("<GRADIENT:#[0-9A-Fa-f]{6}>", "")
                .replaceAll("</GRADIENT:#[0-9A-Fa-f]{6}>", "")
                .replaceAll("<SOLID:#[0-9A-Fa-f]{6}>", "");
        return stripped;
    }

    public boolean isUpdateCheckerEnabled() {
        // Read from the live plugin config on each call; a missing key means enabled.
        return plugin.getConfig().getBoolean("update-checker.enabled", true);
    }

    public boolean isUpdateCheckerNotifyAdminsOnJoin() {
        return plugin.getConfig().getBoolean("update-checker.notify-admins-on-join", true);
    }

    public Map<String, BoreConfig> getBoreConfigs() {
        // Returns the internal map itself, so callers see later reloads, and any change they make
        // affects this manager.
        return boreConfigs;
    }

    public BoreConfig getBoreConfig(String boreId) {
        // Returns null when the id was never loaded or failed validation.
        return boreConfigs.get(boreId);
    }

    /**
     * Matches only by the block type at loc. If several bores share a bore-block, whichever the
     * HashMap yields first is returned, and null means no bore uses that type.
     */
    public BoreConfig getBoreConfigByLocation(Location loc) {
        for (BoreConfig config : boreConfigs.values()) {
            if (loc.getBlock().getType() == config.getBoreBlock()) {
                return config;
            }
        }
        return null;
    }
}
