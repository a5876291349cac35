/*
 * Handles the abores command by routing on the first argument. help is answered before the switch,
 * and the give, cancel, reload, set and list branches each check permission first, then the exact
 * argument count, then their inputs, and reply only through configured message keys. Bore state is
 * read and changed only through BoreManager, including its public boreLocations map from bore
 * location to owner UUID. onCommand returns true on every path, so Bukkit never prints the usage
 * text from plugin.yml; all usage hints come from the message keys instead.
 */
package ua.dralatia.akrbores;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class BoreCommand implements CommandExecutor {
    /**
     * Used only to reach the server for offline-player lookups in list.
     */
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final BoreManager boreManager;

    public BoreCommand(JavaPlugin plugin, ConfigManager configManager, BoreManager boreManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.boreManager = boreManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare abores needs akrbores.command and only shows the usage message.
        if (args.length == 0) {
            if (!sender.hasPermission("akrbores.command")) {
                sender.sendMessage(configManager.getMessage("no-permission"));
                return true;
            }
            sender.sendMessage(configManager.getMessage("command-usage"));
            return true;
        }

        // Lowercasing makes subcommands case-insensitive. The unchanged args[0] is still used when
        // echoing an unknown subcommand back.
        String subCommand = args[0].toLowerCase();

        if (subCommand.equals("help")) {
            // Help has its own permission and denial message. It then lists only the commands the
            // sender may run, as decided by sendHelpLine.
            if (!sender.hasPermission("akrbores.help")) {
                sender.sendMessage(configManager.getMessage("help-no-permission"));
                return true;
            }

            sender.sendMessage(configManager.getMessage("help-header"));
            sender.sendMessage(" ");

            sendHelpLine(sender, "give", "help-give", "akrbores.give");
            sendHelpLine(sender, "cancel", "help-cancel", "akrbores.cancel");
            sendHelpLine(sender, "set", "help-set", "akrbores.set");
            sendHelpLine(sender, "reload", "help-reload", "akrbores.reload");
            sendHelpLine(sender, "list", "help-list", "akrbores.list");
            sendHelpLine(sender, "help", "help-help", "akrbores.help");

            return true;
        }

        switch (subCommand) {
            case "give" -> {
                if (!sender.hasPermission("akrbores.give")) {
                    sender.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                // Expects exactly give, bore id, player name and count, so four arguments; any
                // other count shows the give usage.
                if (args.length != 4) {
                    sender.sendMessage(configManager.getMessage("give-usage"));
                    return true;
                }
                String boreId = args[1];
                String targetPlayerName = args[2];
                String countStr = args[3];
                Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
                if (targetPlayer == null || !targetPlayer.isOnline()) {
                    sender.sendMessage(configManager.getMessage("give-player-not-found", "%player%", targetPlayerName));
                    return true;
                }
                int count;
                try {
                    // A zero or negative count gets the same invalid-count message as text that is
                    // not a number. For example, 0 and -3 are rejected by the check and abc by the
                    // exception.
                    count = Integer.parseInt(countStr);
                    if (count <= 0) {
                        sender.sendMessage(configManager.getMessage("give-invalid-count"));
                        return true;
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(configManager.getMessage("give-invalid-count"));
                    return true;
                }
                // The bore id is checked only after the player and the count, so a bad player name
                // is reported first even when the id is also wrong.
                BoreConfig boreConfig = configManager.getBoreConfig(boreId);
                if (boreConfig == null) {
                    sender.sendMessage(configManager.getMessage("give-bore-not-found", "%bore_id%", boreId));
                    return true;
                }
                ItemStack boreHead = boreManager.createBoreHead(boreConfig);
                if (boreHead == null) {
                    sender.sendMessage(configManager.getMessage("give-failed-create-head"));
                    return true;
                }
                boreHead.setAmount(count);
                // addItem returns the items that did not fit, so a non-empty result means the
                // inventory could not take everything. In that case boreHead is dropped at the
                // target's location and the sender is told the inventory was full.
                if (!targetPlayer.getInventory().addItem(boreHead).isEmpty()) {
                    targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), boreHead);
                    sender.sendMessage(configManager.getMessage("give-inventory-full", "%player%", targetPlayerName));
                    // Reference comparison skips the second message when the sender gave items to
                    // themselves.
                    if (sender != targetPlayer) {
                        targetPlayer.sendMessage(configManager.getMessage("give-inventory-full"));
                    }
                } else {
                    sender.sendMessage(configManager.getMessage("give-success", "%bore_id%", boreId, "%player%", targetPlayerName, "%count%", String.valueOf(count)));
                    if (sender != targetPlayer) {
                        targetPlayer.sendMessage(configManager.getMessage("give-success-received", "%bore_id%", boreId, "%count%", String.valueOf(count)));
                    }
                }
            }
            case "cancel" -> {
                // cancel, set and list need a Player sender because they use the sender's UUID or
                // start placement for them. The pattern variable player is used from here on.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(configManager.getMessage("command-player-only"));
                    return true;
                }
                if (!player.hasPermission("akrbores.cancel")) {
                    player.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                if (args.length != 2) {
                    player.sendMessage(configManager.getMessage("cancel-usage"));
                    return true;
                }
                String uniqueBoreId = args[1];

                // all is matched case-insensitively. With akrbores.cancel.others every bore is
                // cancelled, otherwise only bores the player owns. Example: with three bores, one
                // owned by the player and no cancel.others permission, only that bore is cancelled
                // and cancel-all-success reports a count of 1.
                if (uniqueBoreId.equalsIgnoreCase("all")) {
                    int canceledCount = 0;
                    
                    // Loops over a copy of the keys because cancelBore can change boreLocations
                    // while the loop runs.
                    for (Location loc : new ArrayList<>(boreManager.boreLocations.keySet())) {
                        if (player.hasPermission("akrbores.cancel.others") || 
                            boreManager.isBoreOwner(loc, player.getUniqueId())) {
                            
                            boreManager.cancelBore(loc, player);
                            canceledCount++;
                        }
                    }

                    if (canceledCount > 0) {
                        player.sendMessage(configManager.getMessage("cancel-all-success", "%count%", String.valueOf(canceledCount)));
                    } else {
                        player.sendMessage(configManager.getMessage("cancel-all-none"));
                    }
                    return true;
                }

                // Any other argument is treated as a unique bore id, and a null location means no
                // active bore has that id.
                Location boreLoc = boreManager.getBoreLocationByUniqueId(uniqueBoreId);
                if (boreLoc == null) {
                    player.sendMessage(configManager.getMessage("cancel-bore-not-found", "%unique_id%", uniqueBoreId));
                    return true;
                }
                // The player may cancel when they own the bore or hold cancel.others; only when
                // both fail is the request refused.
                if (!player.hasPermission("akrbores.cancel.others") && 
                    !boreManager.isBoreOwner(boreLoc, player.getUniqueId())) {
                    player.sendMessage(configManager.getMessage("cancel-not-owner"));
                    return true;
                }
                boreManager.cancelBore(boreLoc, player);
                player.sendMessage(configManager.getMessage("cancel-success", "%unique_id%", uniqueBoreId));
            }
            case "reload" -> {
                if (!sender.hasPermission("akrbores.reload")) {
                    sender.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                if (args.length != 1) {
                    sender.sendMessage(configManager.getMessage("reload-usage"));
                    return true;
                }
                try {
                    // A failure while reloading is reported to the sender with the exception
                    // message in %error% rather than passed on to Bukkit.
                    configManager.reloadConfig();
                    sender.sendMessage(configManager.getMessage("reload-success"));
                } catch (Exception e) {
                    sender.sendMessage(configManager.getMessage("reload-error", "%error%", e.getMessage()));
                }
            }
            case "set" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(configManager.getMessage("command-player-only"));
                    return true;
                }
                if (!player.hasPermission("akrbores.set")) {
                    player.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                if (args.length != 2) {
                    player.sendMessage(configManager.getMessage("set-usage"));
                    return true;
                }
                String boreId = args[1];
                BoreConfig boreConfig = configManager.getBoreConfig(boreId);
                if (boreConfig == null) {
                    player.sendMessage(configManager.getMessage("set-bore-not-found", "%bore_id%", boreId));
                    return true;
                }
                // Builds the head item for the chosen bore and hands it to startBorePlacement. The
                // success message is sent right after placement starts, not after the bore is
                // placed.
                ItemStack boreHead = boreManager.createBoreHead(boreConfig);
                if (boreHead == null) {
                    player.sendMessage(configManager.getMessage("set-failed-create-head"));
                    return true;
                }
                boreManager.startBorePlacement(player, boreId, boreHead);
                player.sendMessage(configManager.getMessage("set-success", "%bore_id%", boreId));
            }
            case "list" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(configManager.getMessage("command-player-only"));
                    return true;
                }
                if (!player.hasPermission("akrbores.list")) {
                    player.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                if (args.length != 1) {
                    player.sendMessage(configManager.getMessage("list-usage"));
                    return true;
                }

                int boreCount = 0;

                player.sendMessage(configManager.getMessage("list-header"));
                
                for (Location loc : new ArrayList<>(boreManager.boreLocations.keySet())) {
                    String uniqueId = boreManager.getBoreUniqueId(loc);
                    BoreConfig config = boreManager.getBoreConfigByLocation(loc);
                    // A location with no resolvable config is still listed, with Unknown as its
                    // bore id.
                    String boreId = config != null ? config.getId() : "Unknown";
                    
                    UUID ownerId = boreManager.boreLocations.get(loc);
                    // getOfflinePlayer may return a player whose name is unknown to the server.
                    // getName is then null and a fixed placeholder name is shown instead.
                    String ownerName = plugin.getServer().getOfflinePlayer(ownerId).getName();
                    if (ownerName == null) {
                        ownerName = "Невідомий";
                    }
                    
                    String worldName = loc.getWorld().getName();
                    
                    player.sendMessage(configManager.getMessage("list-entry",
                            "%unique_id%", uniqueId,
                            "%bore_id%", boreId,
                            "%x%", String.valueOf(loc.getBlockX()),
                            "%y%", String.valueOf(loc.getBlockY()),
                            "%z%", String.valueOf(loc.getBlockZ()),
                            "%owner%", ownerName,
                            "%world%", worldName
                    ));
                    
                    // Counts listed entries so an empty map shows list-none after the header
                    // instead of a footer with a count of 0.
                    boreCount++;
                }
                
                if (boreCount == 0) {
                    player.sendMessage(configManager.getMessage("list-none"));
                } else {
                    player.sendMessage(configManager.getMessage("list-footer", "%count%", String.valueOf(boreCount)));
                }
            }
            default -> {
                // Unknown subcommands need the base command permission before they get the
                // invalid-subcommand message and the usage text.
                if (!sender.hasPermission("akrbores.command")) {
                    sender.sendMessage(configManager.getMessage("no-permission"));
                    return true;
                }
                sender.sendMessage(configManager.getMessage("invalid-subcommand", "%subcommand%", args[0]));
                sender.sendMessage(configManager.getMessage("command-usage"));
            }
        }
        // Successful branches fall through to here, so every path reports the command as handled.
        return true;
    }

    private void sendHelpLine(CommandSender sender, String commandName, String descriptionKey, String permission) {
        // akrbores.admin shows every help line even without the command's own permission. The
        // description is read from its own key and then inserted into the help-command-line
        // template.
        if (sender.hasPermission(permission) || sender.hasPermission("akrbores.admin")) {
            String description = configManager.getMessage(descriptionKey);
            String line = configManager.getMessage("help-command-line",
                    "%command%", commandName,
                    "%description%", description);
            sender.sendMessage(line);
        }
    }
}
