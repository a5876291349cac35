package ua.dralatia.akrbores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server on a temporary folder and enables the plug-in from plugin.yml, as the
 * console does. The SpigotMC update API is answered inside this JVM and nothing reaches the network.
 */
abstract class ServerTestBase {
    /** A bore that digs a 3x3x3 area quickly into a 9-slot barrel; its menu has slots 2 and 6. */
    static final String SMALL = """
            update-checker:
              enabled: false
            bores:
              small:
                dig-speed: 20
                dig-area-x: 3
                dig-area-y: 3
                dig-area-z: 3
                markup-size-x: 3
                markup-size-z: 3
                barrel-size: 9
                gui-size: 9
                gui-items:
                  2:
                    material: EMERALD_BLOCK
                    action: start-dig
                  6:
                    material: REDSTONE_BLOCK
                    action: cancel-digging
            """;

    /** What the update API answers; null makes the request fail. */
    static volatile String latestVersion;
    static final AtomicInteger updateRequests = new AtomicInteger();

    static {
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("api.spigotmc.org")) throw new IOException("no network in tests");
                updateRequests.incrementAndGet();
                String answer = latestVersion;
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() throws IOException {
                        if (answer == null) throw new IOException("offline");
                    }

                    @Override
                    public int getResponseCode() throws IOException {
                        connect();
                        return 200;
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        connect();
                        return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
                    }

                    @Override
                    public void disconnect() { }

                    @Override
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    @TempDir
    Path dir;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    Server server;
    Akrbores plugin;

    /** Writes config.yml when given, then starts the server with the plug-in. */
    void start(String config) throws Exception {
        if (config != null) write("config.yml", config);
        server = new Server(dir.toFile(), new PrintStream(log, true, StandardCharsets.UTF_8));
        plugin = (Akrbores) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.exec("stop");
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve("plugins/AkrBores"));
        Files.writeString(dir.resolve("plugins/AkrBores/" + file), text);
    }

    void run(String... lines) throws Exception {
        for (String line : lines) server.exec(line);
    }

    Player join(String name, boolean op) throws Exception {
        run("join " + name);
        server.getPlayer(name).setOp(op);
        return server.getPlayer(name);
    }

    String log() { return log.toString(StandardCharsets.UTF_8); }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws ReflectiveOperationException {
        Field field = Akrbores.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(plugin);
    }

    /** The text the plug-in sends for a key, as messages.yml gives it now. */
    String text(String key, String... replacements) throws ReflectiveOperationException {
        return this.<ConfigManager>field("configManager").getMessage(key, replacements);
    }

    /** The line the console prints for a key. */
    String console(String key, String... replacements) throws ReflectiveOperationException {
        return "[Console] " + ChatColor.stripColor(text(key, replacements));
    }

    BoreManager bores() throws ReflectiveOperationException { return field("boreManager"); }

    Location at(int x, int y, int z) { return new Location(server.world, x, y, z); }

    Material type(int x, int y, int z) { return server.world.getType(x, y, z); }

    int count(Player player, Material type) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /** Sets the small bore down where the player stands (bore at 0 65 0 for a player at the spawn). */
    String setBore(String player) throws Exception {
        run("as " + player + " abores set small", "wait 20");
        return bores().getBoreUniqueId(at(0, 65, 0));
    }
}
