/*
 * Checks that a bore's blocks and stands hold out against breaking, explosions and hits. It also
 * checks that /abores reload reads config.yml and messages.yml again, and that each bore whose
 * settings cannot be used is skipped with a warning.
 */
package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ProtectionReloadTest extends ServerTestBase {

    @Test
    void breakingTheBoreItsRingOrItsBarrelIsCancelled() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        setBore("Steve");
        steve.messages.clear();
        // 3 63 3 is plain ground outside the bore's blocks, so breaking it goes through with no
        // message.
        run("break Steve 0 65 0", "break Steve 1 64 1", "break Steve 5 65 0", "break Steve 3 63 3");
        assertEquals(List.of(text("cannot-break-bore"), text("cannot-break-markup"), text("cannot-break-barrel")), steve.messages);
        assertEquals(List.of(Material.FURNACE, Material.COBBLESTONE, Material.BARREL, Material.AIR),
                List.of(type(0, 65, 0), type(1, 64, 1), type(5, 65, 0), type(3, 63, 3)));
    }

    @Test
    void explosionsLeaveTheBoreItsRingBarrelAndStands() throws Exception {
        start(SMALL);
        join("Steve", true);
        setBore("Steve");
        // One explosion is centred beside the bore, and a block explosion goes off between the
        // bore and the barrel; ground at y 63 goes while the bore, ring corners and barrel stay.
        run("use Steve 0 65 0", "click Steve 2", "explode 1 64 0 4", "explode 4 64 0 3 block");
        assertEquals(List.of(Material.FURNACE, Material.COBBLESTONE, Material.COBBLESTONE, Material.BARREL),
                List.of(type(0, 65, 0), type(-1, 64, -1), type(1, 64, 1), type(5, 65, 0)));
        assertEquals(List.of(Material.AIR, Material.AIR), List.of(type(3, 63, 0), type(6, 63, 0)));
        // The drill stand and the two holograms all survive.
        assertEquals(3, server.world.entities.size());
    }

    @Test
    void hittingOrUsingTheDrillStandIsCancelled() throws Exception {
        start(SMALL);
        join("Steve", true);
        setBore("Steve");
        Entity drill = server.world.entities.get(0);
        run("hit Steve " + drill.getEntityId(), "interact Steve " + drill.getEntityId());
        // The log holds both cancelled events in order, the hit first.
        assertTrue(log().contains("EntityDamageByEntityEvent: cancelled\nPlayerInteractAtEntityEvent: cancelled"));
    }

    @Test
    void reloadPutsChangedBoresAndTextsInForce() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        // Before the reload, config.yml gains an extra bore and messages.yml a changed list-none
        // text, so both show up only if the files are read again.
        write("config.yml", SMALL.replace("bores:", "bores:\n  extra:\n    head-display-name: '&dExtra'"));
        Files.writeString(dir.resolve("plugins/AkrBores/messages.yml"),
                Files.readString(dir.resolve("plugins/AkrBores/messages.yml")).replace("Бурів немає.", "Порожньо."));
        // "reload now" has an extra argument, so it gets the usage text instead of a second
        // reload.
        run("as Steve abores reload", "as Steve abores reload now", "as Steve abores give extra Steve 1", "as Steve abores list");
        assertEquals(List.of(text("reload-success"), text("reload-usage"), text("give-success", "%bore_id%", "extra", "%player%", "Steve",
                "%count%", "1"), text("list-header"), "§eПорожньо."), steve.messages);
        assertTrue(steve.getInventory().getItem(0).toString().contains("\"Extra\""));
    }

    @Test
    void boresWithInvalidSettingsAreSkippedWithAWarning() throws Exception {
        // Each invalid bore has one value that cannot be used: an unknown material, a dig speed of
        // 0, a gui-size of 10, and an item in slot 9 of a nine-slot menu whose slots run 0 to 8.
        start(SMALL.replace("bores:", """
                bores:
                  badblock:
                    bore-block: NOPE
                  slow:
                    dig-speed: 0
                  oddsize:
                    gui-size: 10
                  farslot:
                    gui-size: 9
                    gui-items:
                      9:
                        material: STONE
                """));
        assertEquals(Set.of("small"), this.<ConfigManager>field("configManager").getBoreConfigs().keySet());
        for (String id : List.of("badblock", "slow", "oddsize", "farslot")) {
            assertTrue(log().contains("WARNING: Failed to load bore configuration for " + id + ": "), id);
        }
        // The valid small bore loads with no warning.
        assertFalse(log().contains("Failed to load bore configuration for small"));
    }
}
