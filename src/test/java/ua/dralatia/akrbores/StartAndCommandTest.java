/*
 * Starts the plug-in with its default files and checks what it registers and writes. It then runs
 * /abores usage, help, give and tab completion, comparing each answer with the text messages.yml
 * gives for its key.
 */
package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class StartAndCommandTest extends ServerTestBase {

    @Test
    void startEnablesThePluginWritesItsFilesAndRegistersAbores() throws Exception {
        // With null no config.yml is written, so the plug-in writes its defaults.
        start(null);
        assertTrue(plugin.isEnabled());
        for (String file : List.of("AkrBores/config.yml", "AkrBores/messages.yml", "AkrBores/barrels.yml", "bStats/config.yml")) {
            assertTrue(Files.exists(dir.resolve("plugins/" + file)), file);
        }
        PluginCommand command = plugin.getCommand("abores");
        assertInstanceOf(BoreCommand.class, command.getExecutor());
        assertInstanceOf(BoreTabCompleter.class, command.getTabCompleter());
        assertTrue(log().contains("Plugin successfully enabled!"));
    }

    @Test
    void usageUnknownSubcommandAndHelpComeFromMessages() throws Exception {
        start(null);
        Player steve = join("Steve", false);
        // A bare "abores" sends the usage, and an unknown subcommand sends invalid-subcommand and
        // then the usage. Help sends a header, a blank line and one line for each subcommand that
        // Steve, not an operator, may run: cancel, list and help.
        run("as Steve abores", "as Steve abores foo", "as Steve abores help");
        assertEquals(List.of(text("command-usage"), text("invalid-subcommand", "%subcommand%", "foo"), text("command-usage"),
                text("help-header"), " ",
                text("help-command-line", "%command%", "cancel", "%description%", text("help-cancel")),
                text("help-command-line", "%command%", "list", "%description%", text("help-list")),
                text("help-command-line", "%command%", "help", "%description%", text("help-help"))), steve.messages);
        // No key the commands use is missing from messages.yml.
        assertFalse(steve.messages.stream().anyMatch(message -> message.contains("Message not found")));
    }

    @Test
    void giveHandsOutTexturedHeads() throws Exception {
        start(null);
        Player steve = join("Steve", true);
        // bore1 comes from the default config; the head gets its display name and a texture.
        run("as Steve abores give bore1 Steve 2");
        ItemStack heads = steve.getInventory().getItem(0);
        assertEquals(Material.PLAYER_HEAD, heads.getType());
        assertEquals(2, heads.getAmount());
        assertTrue(heads.toString().endsWith("\"Bore 1 Level\" textured"), heads.toString());
        assertEquals(text("give-success", "%bore_id%", "bore1", "%player%", "Steve", "%count%", "2"), steve.messages.get(0));
    }

    @Test
    void giveRefusesBadArgumentsAndSendersWithoutPermission() throws Exception {
        start(null);
        Player steve = join("Steve", true);
        Player alex = join("Alex", false);
        // An unknown player, a count that is not a number, a count of 0, an unknown bore and a
        // missing count each give their own message, in that order; Alex lacks the give
        // permission.
        run("as Steve abores give bore1 Nobody 1", "as Steve abores give bore1 Steve x", "as Steve abores give bore1 Steve 0",
                "as Steve abores give nope Steve 1", "as Steve abores give bore1 Steve", "as Alex abores give bore1 Alex 1");
        assertEquals(List.of(text("give-player-not-found", "%player%", "Nobody"), text("give-invalid-count"), text("give-invalid-count"),
                text("give-bore-not-found", "%bore_id%", "nope"), text("give-usage")), steve.messages);
        assertEquals(List.of(text("no-permission")), alex.messages);
        // No refused give hands out a head.
        assertEquals(0, count(steve, Material.PLAYER_HEAD) + count(alex, Material.PLAYER_HEAD));
    }

    @Test
    void giveDropsWhatDoesNotFitAtTheTarget() throws Exception {
        start(null);
        Player steve = join("Steve", true);
        // All 36 storage slots hold full stacks of 64 dirt, so the head cannot fit and is dropped
        // as an item entity.
        for (int slot = 0; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        run("as Steve abores give bore1 Steve 1");
        assertEquals(List.of(text("give-inventory-full")), steve.messages);
        assertTrue(server.world.entities.stream().anyMatch(entity -> entity.item != null && entity.item.getType() == Material.PLAYER_HEAD));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayRun() throws Exception {
        start(null);
        join("Steve", true);
        join("Alex", false);
        // Steve places a bore so that cancel has a unique id to offer.
        run("as Steve abores set bore1");
        String uniqueId = bores().getBoreUniqueId(at(0, 65, 0));
        run("tab Steve abores ", "tab Alex abores ", "tab Steve abores g", "tab Steve abores give ", "tab Steve abores give bore1 A",
                "tab Steve abores set ", "tab Steve abores cancel ", "tab Alex abores cancel ", "tab Alex abores give ", "tab Steve abores list ");
        // The ten lines match the ten tab requests in order. Alex, who is not an operator, gets
        // cancel, list and help, and no suggestions after give. Cancel offers him only "all",
        // since he owns no bore, and list takes no arguments, so nothing follows it.
        assertTrue(log().contains(String.join("\n", "[give, cancel, set, reload, list, help]", "[cancel, list, help]", "[give]", "[bore1]",
                "[Alex]", "[bore1]", "[all, " + uniqueId + "]", "[all]", "[]", "[]")), log());
    }
}
