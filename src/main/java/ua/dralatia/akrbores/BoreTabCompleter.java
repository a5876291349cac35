/*
 * Builds the suggestions for /abores from how many arguments there are: the first argument lists
 * the subcommands the sender has permission for, and later ones list bore ids, online player names
 * or bore unique ids. A last pass keeps only the options that start with the word being typed.
 * Bore ids come from ConfigManager and placed bores from BoreManager, so the suggestions follow
 * the loaded config and the bores that exist when the sender presses tab.
 */
package ua.dralatia.akrbores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes /abores with what BoreCommand accepts: the subcommands the sender has the permission
 * for, then their arguments, keeping only the options that start with what has been typed.
 */
public class BoreTabCompleter implements TabCompleter {
    /**
     * The order of this list is the order of the first-argument suggestions, e.g. "[give, cancel,
     * set, reload, list, help]" for an operator.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("give", "cancel", "set", "reload", "list", "help");

    private final ConfigManager configManager;
    private final BoreManager boreManager;

    public BoreTabCompleter(ConfigManager configManager, BoreManager boreManager) {
        this.configManager = configManager;
        this.boreManager = boreManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        String subCommand = args[0].toLowerCase();
        if (args.length == 1) {
            for (String name : SUBCOMMANDS) {
                if (sender.hasPermission("akrbores." + name)) options.add(name);
            }
        } else if (SUBCOMMANDS.contains(subCommand) && sender.hasPermission("akrbores." + subCommand)) {
            if (args.length == 2 && (subCommand.equals("give") || subCommand.equals("set"))) {
                options.addAll(configManager.getBoreConfigs().keySet());
            } else if (args.length == 3 && subCommand.equals("give")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    options.add(player.getName());
                }
            } else if (args.length == 2 && subCommand.equals("cancel")) {
                // "all" is offered even when the sender owns no bore.
                options.add("all");
                // The same rule as BoreCommand: own bores, or every bore with akrbores.cancel.others.
                for (Location loc : boreManager.boreLocations.keySet()) {
                    if (sender.hasPermission("akrbores.cancel.others")
                            || (sender instanceof Player player && boreManager.isBoreOwner(loc, player.getUniqueId()))) {
                        options.add(boreManager.getBoreUniqueId(loc));
                    }
                }
            }
        }
        // An empty last argument, as after "abores ", keeps every option; "g" keeps only "give",
        // and the match ignores case.
        String typed = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
