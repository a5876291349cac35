/*
 * Queries the SpigotMC update API for the newest published version and reports the result.
 * checkAsync makes the HTTP request on an async task. It then hands the response line back to the
 * main thread, where handleResult logs a failure, update-available or up-to-date message and sets
 * latestVersion and updateAvailable. onPlayerJoin reads those fields to notify joining players
 * holding akrbores.admin when notifyAdminsOnJoin is true.
 */
package ua.dralatia.akrbores;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Updatechecker implements Listener {

    /**
     * %d is filled with RESOURCE_ID.
     */
    private static final String API_URL = "https://api.spigotmc.org/legacy/update.php?resource=%d";
    private static final int RESOURCE_ID = 128015;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final boolean notifyAdminsOnJoin;

    /**
     * Written in handleResult and read in onPlayerJoin, both on the main thread; both stay unset
     * until a check succeeds.
     */
    private String latestVersion = null;
    private boolean updateAvailable = false;

    public Updatechecker(JavaPlugin plugin, ConfigManager configManager, boolean notifyAdminsOnJoin) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.notifyAdminsOnJoin = notifyAdminsOnJoin;
    }

    public void checkAsync() {
        new BukkitRunnable() {
            @Override
            public void run() {
                String fetched = fetchLatestVersion();
                // runTask moves the result back to the main thread, so the fields and logger are
                // touched only from there.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        handleResult(fetched);
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }

    private String fetchLatestVersion() {
        try {
            URL url = new URL(String.format(API_URL, RESOURCE_ID));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent",
                    "UpdateChecker/" + plugin.getDescription().getVersion() + " (" + plugin.getDescription().getName() + ")");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            // A non-200 status returns null and is reported the same way as an empty body.
            if (responseCode != 200) {
                return null;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first line is used; an empty body gives null.
                return reader.readLine();
            }
        } catch (Exception e) {
            // A failure is encoded with an ERROR: prefix; handleResult strips those six characters
            // to get the message.
            return "ERROR:" + e.getMessage();
        }
    }

    private void handleResult(String fetched) {
        String current = plugin.getDescription().getVersion();

        if (fetched == null) {
            plugin.getLogger().warning(configManager.getMessage("update-check-failed",
                    "%error%", "empty response from SpigotMC API"));
            return;
        }
        if (fetched.startsWith("ERROR:")) {
            plugin.getLogger().warning(configManager.getMessage("update-check-failed",
                    "%error%", fetched.substring(6)));
            return;
        }

        latestVersion = fetched.trim();

        // Plain string comparison: any difference, such as "1.2" against "1.2.0", counts as an
        // update, even when the running version is newer.
        if (!latestVersion.equals(current)) {
            updateAvailable = true;
            plugin.getLogger().info(configManager.getMessage("update-available",
                    "%new_version%", latestVersion,
                    "%current_version%", current,
                    "%resource_id%", String.valueOf(RESOURCE_ID)));
        } else {
            updateAvailable = false;
            plugin.getLogger().info(configManager.getMessage("update-up-to-date",
                    "%current_version%", current));
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!notifyAdminsOnJoin || !updateAvailable || latestVersion == null) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("akrbores.admin")) return;

        player.sendMessage(configManager.getMessage("update-notify-join",
                "%new_version%", latestVersion,
                "%resource_id%", String.valueOf(RESOURCE_ID)));
    }
}
