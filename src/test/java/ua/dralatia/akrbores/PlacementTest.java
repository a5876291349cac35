/*
 * Covers how a bore is put down, by /abores set and by right-clicking with its head, and what
 * appears at once and after 20 ticks. It also goes through each reason a placement is refused,
 * checking that a refusal leaves the player's heads as they were.
 */
package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlacementTest extends ServerTestBase {

    @Test
    void setPlacesTheBoreWithBarrelDrillStandAndRing() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        run("as Steve abores set small");
        String uniqueId = bores().getBoreUniqueId(at(0, 65, 0));
        // The unique id is eight digits.
        assertTrue(uniqueId.matches("\\d{8}"));
        assertEquals(List.of(text("bore-placed", "%bore_id%", "small", "%unique_id%", uniqueId), text("set-success", "%bore_id%", "small")),
                steve.messages);
        assertEquals(Material.FURNACE, type(0, 65, 0));
        assertEquals(Material.BARREL, type(5, 65, 0));
        // The player is lifted from y 64 to 67, above the bore block at 65.
        assertEquals(67, steve.getLocation().getBlockY());
        ArmorStand drill = (ArmorStand) server.world.entities.get(0);
        assertTrue(drill.item.toString().endsWith("textured"));
        // The ring of markup blocks is not there at once; it appears within 20 ticks, around an
        // empty centre at 0 64 0.
        assertEquals(Material.AIR, type(1, 64, 1));
        run("wait 20");
        assertEquals(Material.COBBLESTONE, type(1, 64, 1));
        assertEquals(Material.COBBLESTONE, type(-1, 64, 0));
        assertEquals(Material.AIR, type(0, 64, 0));
    }

    @Test
    void setRefusesTheConsoleSendersWithoutPermissionAndUnknownBores() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        Player alex = join("Alex", false);
        run("abores set small", "as Alex abores set small", "as Steve abores set nope", "as Steve abores set");
        assertTrue(log().contains(console("command-player-only")));
        assertEquals(List.of(text("no-permission")), alex.messages);
        assertEquals(List.of(text("set-bore-not-found", "%bore_id%", "nope"), text("set-usage")), steve.messages);
        assertTrue(bores().boreLocations.isEmpty());
    }

    @Test
    void rightClickWithAHeadPlacesTheBoreAndTakesOneHead() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        // "use Steve" clicks with the held head in the air, and the bore lands at 0 65 0 as with
        // set; one of the two heads is taken.
        run("as Steve abores give small Steve 2", "use Steve");
        assertEquals(Material.FURNACE, type(0, 65, 0));
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
        // Within a second the click falls through to placing the head as a block, which is refused.
        run("use Steve 3 63 3");
        assertTrue(log().contains("BlockPlaceEvent: cancelled"));
        assertEquals(text("cannot-place-item"), steve.messages.get(steve.messages.size() - 1));
        assertEquals(Material.AIR, type(3, 64, 3));
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
    }

    @Test
    void refusedPlacementsGiveBackExactlyTheHeadsHeld() throws Exception {
        start(SMALL);
        join("Steve", true);
        setBore("Steve");
        // A protected region named spawn covers x and z 30 from y 60 to 70. Oak planks then block,
        // in turn, the bore spot, a ring spot and the barrel spot of the three no-space cases.
        run("region spawn 30 60 30 30 70 30", "set 40 65 40 OAK_PLANKS", "set 51 64 51 OAK_PLANKS", "set 65 65 60 OAK_PLANKS");
        // Each case: where the player stands, and the refusal. Each player has a placement cooldown of its own.
        String[][] cases = {
            {"20.5 70 20.5", "bore-in-air"}, {"0.5 64 0.5", "bore-already-exists"}, {"30.5 64 30.5", "bore-in-protected-region"},
            {"2.5 64 0.5", "bore-overlap"}, {"40.5 64 40.5", "bore-no-space"}, {"50.5 64 50.5", "bore-no-space"},
            {"60.5 64 60.5", "bore-no-space"}};
        // At x 2.5 the new 3x3 area spans x 1..3 and shares column 1 with the first bore's -1..1,
        // hence bore-overlap.
        for (int i = 0; i < cases.length; i++) {
            Player player = join("P" + i, true);
            run("tp P" + i + " " + cases[i][0], "as P" + i + " abores give small P" + i + " 2");
            player.messages.clear();
            run("use P" + i);
            assertEquals(List.of(text(cases[i][1])), player.messages, cases[i][1]);
            assertEquals(2, count(player, Material.PLAYER_HEAD), cases[i][1]);
        }
        // Only Steve's first bore is recorded.
        assertEquals(1, bores().boreLocations.size());
    }

    @Test
    void areasThatOnlyTouchAndReplaceableRingBlocksAreAllowed() throws Exception {
        start(SMALL);
        join("Steve", true);
        setBore("Steve");
        // At x 3 the new area spans 2..4 and only touches the first bore's -1..1; the dirt at 2 64
        // 1 sits on the new ring and is replaced by cobblestone.
        run("set 2 64 1 DIRT", "tp Steve 3.5 64 0.5", "as Steve abores set small", "wait 20");
        assertEquals(Material.FURNACE, type(3, 65, 0));
        assertEquals(Material.COBBLESTONE, type(2, 64, 1));
        assertEquals(2, bores().boreLocations.size());
    }
}
