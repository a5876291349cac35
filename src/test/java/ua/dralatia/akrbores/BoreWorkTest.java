/*
 * Drives a bore through its work on a running server: the menu that opens only for the owner,
 * starting and cancelling from its items, and digging the 3x3x3 area layer by layer into the
 * barrel. It also covers pausing while the barrel is full and removing bore, ring and barrel once
 * a finished bore's barrel is emptied. Bedrock, barriers and command blocks are dug only by a bore
 * whose config allows it.
 */
package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BoreWorkTest extends ServerTestBase {

    @Test
    void theMenuOpensForTheOwnerOnlyAndStartsDigging() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        Player alex = join("Alex", true);
        String uniqueId = setBore("Steve");
        run("use Alex 0 65 0");
        assertEquals(List.of(text("not-bore-owner")), alex.messages);
        assertNull(alex.open);
        steve.messages.clear();
        run("use Steve 0 65 0");
        // Slots 2 and 6 hold the EMERALD_BLOCK and REDSTONE_BLOCK items that gui-items sets in
        // SMALL.
        assertEquals("§6Bore Menu", steve.open.title);
        assertEquals(Material.EMERALD_BLOCK, steve.open.getItem(2).getType());
        assertEquals(Material.REDSTONE_BLOCK, steve.open.getItem(6).getType());
        // Steve holds one emerald block of his own; the count of 1 at the end shows that clicking
        // the menu gave him no copy of its item.
        ItemStack own = new ItemStack(Material.EMERALD_BLOCK);
        own.setItemMeta(own.getItemMeta());
        steve.getInventory().setItem(0, own);
        // Slot 9 lies past the nine menu slots, so the click is not a menu click: no message is
        // sent and the menu stays open.
        run("click Steve 9");
        assertEquals(List.of(), steve.messages);
        assertEquals("§6Bore Menu", steve.open.title);
        run("click Steve 2");
        assertTrue(log().contains("InventoryClickEvent: cancelled"));
        assertEquals(List.of(text("bore-started", "%unique_id%", uniqueId)), steve.messages);
        assertEquals(1, count(steve, Material.EMERALD_BLOCK));
        // Starting adds two hologram stands, which with the drill stand make three entities, and
        // it closes the menu.
        assertEquals(2, bores().getProgressStands().get(at(0, 65, 0)).size());
        assertEquals(3, server.world.entities.size());
        assertNull(steve.open);
    }

    @Test
    void theCancelItemCancelsTheBoreAndReturnsItsHead() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        setBore("Steve");
        run("use Steve 0 65 0", "close Steve");
        assertNull(steve.open);
        // Slot 6 runs cancel-digging, which removes bore and ring and returns the head; the player
        // gets no redstone block from the click.
        run("use Steve 0 65 0", "click Steve 6");
        assertEquals(text("cancel-digging-success"), steve.messages.get(steve.messages.size() - 1));
        assertEquals(Material.AIR, type(0, 65, 0));
        assertEquals(Material.AIR, type(1, 64, 1));
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
        assertEquals(0, count(steve, Material.REDSTONE_BLOCK));
        assertTrue(server.world.entities.isEmpty());
    }

    @Test
    void diggingFillsTheBarrelAndTheBoreGoesOnceItIsEmptied() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        setBore("Steve");
        Location drillStart = server.world.entities.get(0).getLocation();
        run("use Steve 0 65 0", "click Steve 2", "wait 40");
        // Layers 63 and 62 are dug and 61 is not: 18 of the 27 blocks, which the hologram shows as
        // 18/27 = 66.67%.
        assertEquals(Material.AIR, type(0, 63, 0));
        assertEquals(Material.AIR, type(1, 62, -1));
        assertEquals(Material.DIRT, type(0, 61, 0));
        assertEquals(Material.COBBLESTONE, type(1, 64, 1));
        assertNotEquals(drillStart, server.world.entities.get(0).getLocation());
        Map<String, ArmorStand> holograms = bores().getProgressStands().get(at(0, 65, 0));
        assertEquals("§eПрогрес: 66.67%", holograms.get("progress").getCustomName());
        assertEquals("§bБлоки: 18/27", holograms.get("blocks").getCustomName());
        assertEquals(text("bore-finished"), steve.messages.get(steve.messages.size() - 1));
        run("use Steve 5 65 0");
        Inventory barrel = steve.open;
        assertEquals("GRASS_BLOCK x9", barrel.getItem(0).toString());
        assertEquals("DIRT x9", barrel.getItem(1).toString());
        // Taking the grass leaves the furnace, since the barrel still holds dirt; taking the dirt
        // empties the barrel, and bore, ring and barrel all go.
        run("click Steve 0", "wait 5");
        assertEquals(Material.FURNACE, type(0, 65, 0));
        run("click Steve 1", "wait 5");
        assertEquals(text("barrel-empty"), steve.messages.get(steve.messages.size() - 1));
        for (Location loc : List.of(at(0, 65, 0), at(1, 64, 1), at(5, 65, 0))) {
            assertEquals(Material.AIR, loc.getBlock().getType());
        }
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
        assertTrue(server.world.entities.isEmpty());
    }

    @Test
    void aFullBarrelPausesDiggingUntilTheOwnerTakesItemsOut() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        setBore("Steve");
        String[] types = {"STONE", "GRASS_BLOCK", "DIRT", "COBBLESTONE", "OAK_PLANKS", "SAND", "GRAVEL", "GLASS", "TNT"};
        // i % 3 - 1 and i / 3 - 1 walk x and z over -1..1, e.g. i = 0 gives -1 63 -1 and i = 8
        // gives 1 63 1. This fills layer 63 with nine kinds of block, so each takes its own slot
        // of the nine-slot barrel.
        for (int i = 0; i < 9; i++) run("set " + (i % 3 - 1) + " 63 " + (i / 3 - 1) + " " + types[i]);
        run("use Steve 0 65 0", "click Steve 2", "wait 60");
        assertTrue(steve.messages.contains(text("barrel-full")));
        assertEquals(Material.DIRT, type(-1, 62, -1));
        run("use Steve 5 65 0", "click Steve 0", "wait 60");
        assertEquals(Material.AIR, type(1, 62, 1));
        assertEquals(text("bore-finished"), steve.messages.get(steve.messages.size() - 1));
        // Once a slot is freed, the nine dirt of the layer below merge into the single dirt in
        // slot 2: 1 + 9 = 10.
        assertEquals(10, steve.open.getItem(2).getAmount());
    }

    @Test
    void bedrockBarrierAndCommandBlocksStayUnlessTheBoreMayBreakThem() throws Exception {
        // The strong bore copies the small one from its "  small:" line on, renamed, with TNT as
        // its block and all three break flags on.
        String strong = SMALL.substring(SMALL.indexOf("  small:")).replace("small:",
                "strong:\n    bore-block: TNT\n    break-bedrock: true\n    break-barrier: true\n    break-command-block: true");
        // String.replace changes every "barrel-size: 9", so both bores get max-dig-y 0 and can dig
        // down to the bottom.
        start((SMALL + strong).replace("barrel-size: 9", "barrel-size: 9\n    max-dig-y: 0"));
        join("Steve", true);
        for (int x : new int[] {0, 20}) {
            // For x = 0 and 20 the bore and barrel spots at y 3 are cleared, and a barrier and a
            // command block go into the dig area; a bore is then set with the player at y 2 and
            // started.
            run("set " + x + " 3 0 AIR", "set " + (x + 5) + " 3 0 AIR", "set " + (x + 1) + " 1 1 BARRIER", "set " + (x - 1) + " 1 0 COMMAND_BLOCK",
                    "tp Steve " + x + ".5 2 0.5", "as Steve abores set " + (x == 0 ? "small" : "strong"), "wait 20",
                    "use Steve " + x + " 3 0", "click Steve 2");
        }
        run("wait 60");
        // The small bore leaves bedrock, barrier and command block in place while digging out 0 1
        // 0 beside them.
        assertEquals(List.of(Material.BEDROCK, Material.BARRIER, Material.COMMAND_BLOCK, Material.AIR),
                List.of(type(1, 0, 1), type(1, 1, 1), type(-1, 1, 0), type(0, 1, 0)));
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR), List.of(type(21, 0, 1), type(21, 1, 1), type(19, 1, 0)));
    }
}
