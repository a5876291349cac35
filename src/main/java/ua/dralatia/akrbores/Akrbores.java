/*
 * Bootstraps the bore plugin. On enable it writes the default config, starts bStats metrics,
 * builds the config, bore and storage managers, wires the listeners and the abores command,
 * optionally runs an update check, and logs a colored banner. On disable it cancels every active
 * bore with return, then cleans up both managers. Any exception during enable is logged and the
 * plugin disables itself, so a partly built state does not stay enabled.
 */
package ua.dralatia.akrbores;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import org.bstats.bukkit.Metrics;

public class Akrbores extends JavaPlugin {

    /**
     * Assigned only in onEnable, so they stay null if enabling fails before their assignment,
     * which is why onDisable checks them.
     */
    private ConfigManager configManager;
    private BoreManager boreManager;
    private StorageManager storageManager;

    @Override
    public void onEnable() {
        try {
            // Writes the bundled config only when no config file exists yet, so the reload below
            // has a file to read.
            saveDefaultConfig();
            
            int pluginId = 26733;
            new Metrics(this, pluginId);
            
            configManager = new ConfigManager(this);
            configManager.reloadConfig();

            // BoreManager and StorageManager each need the other. The bore manager is built with a
            // null storage reference and then receives the real one through setStorageManager, so
            // nothing between these lines may use storage through the bore manager.
            boreManager = new BoreManager(this, configManager, null);
            storageManager = new StorageManager(this, boreManager, configManager);
            boreManager.setStorageManager(storageManager);

            new BoreListener(this, boreManager);
            getServer().getPluginManager().registerEvents(new ExplosionProtectionHandler(boreManager), this);
            // getCommand returns null when abores is not declared in plugin.yml. The resulting
            // NullPointerException lands in the catch below and disables the plugin.
            getCommand("abores").setExecutor(new BoreCommand(this, configManager, boreManager));
            getCommand("abores").setTabCompleter(new BoreTabCompleter(configManager, boreManager));
            
            if (configManager.isUpdateCheckerEnabled()) {
                Updatechecker updateChecker = new Updatechecker(this, configManager, 
                    configManager.isUpdateCheckerNotifyAdminsOnJoin());
                
                // The same flag is passed to the checker's constructor. The checker is registered
                // as a listener only when join notifications are on.
                if (configManager.isUpdateCheckerNotifyAdminsOnJoin()) {
                    getServer().getPluginManager().registerEvents(updateChecker, this);
                }
                
                updateChecker.checkAsync();
            } else {
                getLogger().info(configManager.getMessage("update-disabled"));
            }
            
            printBanner();
        } catch (Exception e) {
            getLogger().severe("Failed to enable AkrBores plugin: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (boreManager != null) {
            // Loops over a copy of the keys so cancelling can change boreLocations during the
            // loop. getPlayer returns null for an owner who is offline, and that null is passed on
            // to cancelBoreWithReturn.
            for (Location loc : new ArrayList<>(boreManager.boreLocations.keySet())) {
                Player player = getServer().getPlayer(boreManager.boreLocations.get(loc));
                boreManager.cancelBoreWithReturn(loc, player);
            }
            boreManager.cleanup();
        }
        
        if (storageManager != null) {
            storageManager.cleanup();
        }
    }
    
    private void printBanner() {
        final String RESET = "\u001B[0m";
        final String WHITE = "\u001B[97m";
        final String GREEN = "\u001B[92m";
        final String BLUE = "\u001B[94m";
        final String CYAN = "\u001B[96m";
        final String RED = "\u001B[91m";

        int[] from = new int[] { 0x08, 0x4C, 0xFB };
        int[] to = new int[] { 0x00, 0x24, 0xFF };

        String[] asciiLines = new String[] {
            "    _    _          ____",
            "   / \\  | | ___ __ | __ )  ___  _ __ ___  ___",
            "  / _ \\ | |/ / '__||  _ \\ / _ \\| '__/ _ \\/ __|",
            " / ___ \\|   <| |   | |_) | (_) | | |  __/\\__ \\",
            "/_/   \\_\\_|\\_\\_|   |____/ \\___/|_|  \\___||___/"
        };

        getLogger().info("");
        for (String line : asciiLines) {
            getLogger().info(gradientAnsi(line, from, to));
        }
        getLogger().info("");
        getLogger().info("  " + gradientAnsi("AkrBores", from, to) + WHITE + " - simple minecraft bores plugin" + RESET);
        getLogger().info("         " + gradientAnsi("© Example Plugins 2025 - 2026", from, to) + RESET);
        getLogger().info("      " + GREEN + " ▪ " + WHITE + "Plugin successfully enabled!" + RESET);
        getLogger().info("      " + CYAN + " ▪ " + WHITE + "Telegram: t.me/exampleplugins" + RESET);
        getLogger().info("      " + RED + " ▪ " + WHITE + "YouTube: www.youtube.com/@exampleplugins" + RESET);
        getLogger().info("");
    }
    
    // Colors each non-space character with a 24-bit ANSI color interpolated between from and to.
    private String gradientAnsi(String text, int[] from, int[] to) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // Spaces stay uncolored but still advance i, so the gradient is spread over the full
            // width of the line, spaces included.
            if (c == ' ') {
                sb.append(c);
                continue;
            }
            // t runs from 0 at the first character to 1 at the last, and a one-character string
            // uses 0 to avoid dividing by zero. Example with the banner colors and a 5-character
            // string: at i = 2, t = 0.5, giving r = round(8 + 0.5 * (0 - 8)) = 4, g = round(76 +
            // 0.5 * (36 - 76)) = 56 and b = round(251 + 0.5 * (255 - 251)) = 253.
            double t = (len == 1) ? 0.0 : (double) i / (len - 1);
            int r = (int) Math.round(from[0] + t * (to[0] - from[0]));
            int g = (int) Math.round(from[1] + t * (to[1] - from[1]));
            int b = (int) Math.round(from[2] + t * (to[2] - from[2]));
            sb.append(String.format("\u001B[38;2;%d;%d;%dm%c", r, g, b, c));
        }
        // A single reset at the end keeps the last color from bleeding into later log output.
        sb.append("\u001B[0m");
        return sb.toString();
    }
}
