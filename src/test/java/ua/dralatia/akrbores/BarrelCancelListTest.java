/*
 * Checks, on a running server, the barrel each bore sets five blocks along x, the cancel command
 * and the list command. It covers who may open a barrel or cancel a bore, when a barrel stays or
 * goes, what barrels.yml keeps across a reload, and which message each case sends.
 */
package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BarrelCancelListTest extends ServerTestBase {

    @Test
    void theBarrelOpensForItsOwnerOnly() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        Player alex = join("Alex", true);
        setBore("Steve");
        // Alex clicks first so his refusal is the only message he gets; Steve then opens the
        // nine-slot barrel that barrel-size 9 sets.
        run("use Alex 5 65 0", "use Steve 5 65 0");
        assertEquals(List.of(text("not-bore-owner")), alex.messages);
        assertNull(alex.open);
        assertEquals("§aСховище бура", steve.open.title);
        assertEquals(9, steve.open.getSize());
    }

    @Test
    void aBarrelLeftWithItemsIsSavedAndOpensAgainAfterAReload() throws Exception {
        // An entry for another world is written before start, so the test can check that saving
        // keeps it in the file.
        write("barrels.yml", "barrels:\n  '7':\n    world: world_nether\n    x: 5\n    y: 65\n    z: 0\n");
        start(SMALL);
        Player steve = join("Steve", true);
        String uniqueId = setBore("Steve");
        // Slot 2 of the menu starts digging, and 40 ticks dig the grass and dirt layers; the bore
        // is then cancelled while its barrel still holds them.
        run("use Steve 0 65 0", "click Steve 2", "wait 40", "as Steve abores cancel " + uniqueId, "wait 40");
        assertEquals(Material.BARREL, type(5, 65, 0));
        // After the reload the barrel's contents come back from barrels.yml into the same slots.
        run("reload", "wait 40", "use Steve 5 65 0");
        String saved = Files.readString(dir.resolve("plugins/AkrBores/barrels.yml"));
        assertTrue(saved.contains("GRASS_BLOCK") && saved.contains("world_nether"));
        assertEquals("GRASS_BLOCK x9", steve.open.getItem(0).toString());
        assertEquals("DIRT x9", steve.open.getItem(1).toString());
    }

    @Test
    void anEmptyBarrelWithNoBoreNearbyGoes() throws Exception {
        start(SMALL);
        join("Steve", true);
        String uniqueId = setBore("Steve");
        // Cancelling at once leaves an empty barrel, which stays for now and is gone 40 ticks
        // later.
        run("as Steve abores cancel " + uniqueId);
        assertEquals(Material.BARREL, type(5, 65, 0));
        run("wait 40");
        assertEquals(Material.AIR, type(5, 65, 0));
    }

    @Test
    void theOwnerCancelsABoreByItsId() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        String uniqueId = setBore("Steve");
        steve.messages.clear();
        run("as Steve abores cancel " + uniqueId);
        assertEquals(text("cancel-success", "%unique_id%", uniqueId), steve.messages.get(0));
        // The furnace and its ring corner go at once while the barrel stays, and the owner gets
        // the bore's head back.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.BARREL), List.of(type(0, 65, 0), type(1, 64, 1), type(5, 65, 0)));
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
        assertTrue(server.world.entities.isEmpty());
    }

    @Test
    void cancelAllCountsOwnBoresAndOthersNeedThePermission() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        Player alex = join("Alex", false);
        String first = setBore("Steve");
        // Steve places a second bore at x 10, so he owns two; Alex, who is not an operator, owns
        // none and may cancel neither.
        run("tp Steve 10.5 64 0.5", "as Steve abores set small", "as Alex abores cancel " + first, "as Alex abores cancel all");
        assertEquals(List.of(text("cancel-not-owner"), text("cancel-all-none")), alex.messages);
        steve.messages.clear();
        // The first "cancel all" reports a count of 2, and the second finds nothing left.
        run("as Steve abores cancel all", "as Steve abores cancel all");
        assertEquals(text("cancel-all-success", "%count%", "2"), steve.messages.get(steve.messages.size() - 2));
        assertEquals(text("cancel-all-none"), steve.messages.get(steve.messages.size() - 1));
        String third = setBore("Steve");
        // Granting akrbores.cancel.others while the server runs lets Alex cancel a bore he does
        // not own.
        run("perm Alex akrbores.cancel.others", "as Alex abores cancel " + third);
        assertEquals(Material.AIR, type(0, 65, 0));
    }

    @Test
    void cancelRefusesUnknownIdsWrongArgumentsAndTheConsole() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        // The console gets no chat message, so its refusal is read from the log with the colour
        // codes stripped.
        run("as Steve abores cancel 12345678", "as Steve abores cancel", "abores cancel all");
        assertEquals(List.of(text("cancel-bore-not-found", "%unique_id%", "12345678"), text("cancel-usage")), steve.messages);
        assertTrue(log().contains(console("command-player-only")));
    }

    @Test
    void listShowsEachBoreThenTheCount() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        run("as Steve abores list");
        assertEquals(List.of(text("list-header"), text("list-none")), steve.messages);
        String uniqueId = setBore("Steve");
        steve.messages.clear();
        run("as Steve abores list");
        // The entry fills in the bore's unique id, type, coordinates, owner and world, and the
        // footer counts one bore.
        assertEquals(List.of(text("list-header"), text("list-entry", "%unique_id%", uniqueId, "%bore_id%", "small", "%x%", "0", "%y%", "65",
                "%z%", "0", "%owner%", "Steve", "%world%", "world"), text("list-footer", "%count%", "1")), steve.messages);
    }
}
