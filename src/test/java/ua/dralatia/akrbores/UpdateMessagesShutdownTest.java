package ua.dralatia.akrbores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class UpdateMessagesShutdownTest extends ServerTestBase {

    /** Starts with the update check on, and ticks until its result is logged. */
    void startAndAwaitUpdateResult(String config, String expected) throws Exception {
        start(config);
        // Tries up to 200 rounds of a 25 ms sleep and one tick, about five seconds in all, because
        // the check result can be logged later than start returns.
        for (int i = 0; i < 200 && !log().contains(expected); i++) {
            Thread.sleep(25);
            run("wait 1");
        }
        // The whole log is the failure message, so a missing line shows what was logged instead.
        assertTrue(log().contains(expected), log());
    }

    @Test
    void aNewerVersionIsLoggedAndToldToJoiningAdmins() throws Exception {
        latestVersion = "9.9.9";
        startAndAwaitUpdateResult(null, "[AkrBores] Доступна нова версія 9.9.9 (зараз 1.0.0)");
        // Ops stay ops across joins: the second join is the one an op makes.
        run("join Admin", "op Admin", "quit Admin", "join Admin", "join Player");
        Player admin = server.getPlayer("Admin");
        Player player = server.getPlayer("Player");
        // Admin was not an op on the first join, so only the second join sends the notice, and
        // exactly one message arrives.
        assertEquals(List.of(text("update-notify-join", "%new_version%", "9.9.9", "%resource_id%", "128015")), admin.messages);
        assertTrue(player.messages.isEmpty());
    }

    @Test
    void joinNoticesCanBeTurnedOff() throws Exception {
        latestVersion = "9.9.9";
        startAndAwaitUpdateResult("update-checker:\n  notify-admins-on-join: false\n", "Доступна нова версія 9.9.9");
        run("join Admin", "op Admin", "quit Admin", "join Admin");
        assertTrue(server.getPlayer("Admin").messages.isEmpty());
    }

    @Test
    void theSameVersionAndAFailedRequestAreLogged() throws Exception {
        latestVersion = "1.0.0";
        startAndAwaitUpdateResult(null, "[AkrBores] Встановлено найновішу версію 1.0.0.");
        stop();
        latestVersion = null;
        // Clears the first run's log so that its lines cannot satisfy the wait for the second
        // run's warning.
        log.reset();
        startAndAwaitUpdateResult(null, "[AkrBores] WARNING: Не вдалося перевірити оновлення: offline");
    }

    @Test
    void aDisabledCheckAsksNothing() throws Exception {
        // The count is taken before start, so an unchanged count after the sleep and the five
        // ticks means no request was sent.
        int requests = updateRequests.get();
        start("update-checker:\n  enabled: false\n");
        Thread.sleep(100);
        run("wait 5");
        assertTrue(log().contains("[AkrBores] Перевірку оновлень вимкнено."));
        assertEquals(requests, updateRequests.get());
    }

    @Test
    void messagesFollowTheLocaleFallBackToUaAndMayBeDisabled() throws Exception {
        write("messages.yml", """
                locale: en
                enabled-messages:
                  list-header: false
                messages:
                  en:
                    list-none: "&aA<SOLID:#112233>B§445566C<GRADIENT:#000000>ab</GRADIENT:#0000FF>"
                  ua:
                    list-header: "Бури"
                    list-none: "Бурів немає"
                    list-usage: "&eВикористання: /abores list"
                """);
        start(SMALL);
        Player steve = join("Steve", true);
        run("as Steve abores list", "as Steve abores list x", "as Steve abores help");
        // The disabled header still arrives as an empty line. "&a" becomes §a, and SOLID and bare
        // §445566 both become §x pairs. The gradient gives a 000000 and b 0000FF. The usage text
        // falls back to ua, and help-header, which is absent from both locales, gives the
        // not-found text.
        assertEquals(List.of("", "§aA§x§1§1§2§2§3§3B§x§4§4§5§5§6§6C§x§0§0§0§0§0§0a§x§0§0§0§0§F§Fb", "§eВикористання: /abores list",
                "§cMessage not found: help-header"), steve.messages.subList(0, 4));
    }

    @Test
    void stopCancelsEveryBoreAndReturnsHeadsToOwnersOnline() throws Exception {
        start(SMALL);
        Player steve = join("Steve", true);
        Player alex = join("Alex", true);
        setBore("Steve");
        // Alex places a second bore and goes offline before the stop, so only Steve, still online,
        // can get a head back.
        run("tp Alex 10.5 64 0.5", "as Alex abores set small", "quit Alex", "stop");
        assertEquals(1, count(steve, Material.PLAYER_HEAD));
        assertEquals(0, count(alex, Material.PLAYER_HEAD));
        // Each of these positions is air after the stop, which shows the stop removed what the two
        // bores had placed.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR, Material.AIR, Material.AIR),
                List.of(type(0, 65, 0), type(5, 65, 0), type(10, 65, 0), type(15, 65, 0), type(11, 64, 1)));
        assertFalse(Files.readString(dir.resolve("plugins/AkrBores/barrels.yml")).contains("owner"));
        assertFalse(log().contains("Exception"));
    }
}
