// Stand-in for the Bukkit API, written for this project: a small in-memory server with one flat
// world, and the console that the README starts (java -jar <stand-in jar> <plugin jar>).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;

/**
 * This one class is the server, its scheduler and its console, and Bukkit.getScheduler returns it.
 * In Bukkit, Server is an interface and the scheduler is a separate object.
 */
public class Server implements BukkitScheduler {
    private final File root;
    public final PrintStream out;
    public final World world = new World("world");
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<JavaPlugin, ClassLoader> plugins = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.println("[Console] " + ChatColor.stripColor(message)); }
        public boolean hasPermission(String node) { return true; }
    };

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        Thread ticker = new Thread(() -> {
            while (true) {
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                server.tick(1);
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.exec(line)) { }
        if (line == null) server.exec("stop");
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, builds the main class and enables it. */
    @SuppressWarnings("unchecked")
    public synchronized JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = (String) yml.get("name");
        String main = (String) yml.get("main");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name));
        for (Object command : ((Map<Object, Object>) yml.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new PluginCommand(plugin));
        }
        ((Map<Object, Map<Object, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((node, spec) -> permissionDefaults.put(node.toString(), spec.getOrDefault("default", "op")));
        plugins.put(plugin, loader);
        plugin.setEnabled(true);
        return plugin;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    /**
     * Matches only a whole name, ignoring case. A Bukkit server falls back to an online player
     * whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : online.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : known.values()) if (player.getUniqueId().equals(id)) return new OfflinePlayer(player.getName());
        return new OfflinePlayer(null);
    }

    /**
     * The id and name are ignored, and every call gives a blank profile. Bukkit's profile carries
     * the id and name it was created with.
     */
    public PlayerProfile createPlayerProfile(UUID id, String name) { return new PlayerProfile(); }

    private Player join(String name, Location at) {
        Player player = known.computeIfAbsent(name, n -> new Player(this, n, at));
        player.teleport(at);
        online.put(name, player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Unlike Bukkit's event calls, every event fired here is also printed to the console together
     * with whether a listener cancelled it.
     */
    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        out.println(event.getClass().getSimpleName() + (event.isCancelled() ? ": cancelled" : ": not cancelled"));
        return event;
    }

    // Scheduler: the server runs tasks on its ticks; timers repeat every period ticks.
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        public void cancel() { cancelled = true; }
    }

    public synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, tick + Math.max(1, delay), period < 0 ? period : Math.max(1, period));
        tasks.add(task);
        return task;
    }

    /**
     * The thread starts at once, and the returned task is never put in the task list, so neither
     * cancel nor cancelTasks can stop the runnable. Bukkit starts async work from a later tick and
     * drops it if it is cancelled first.
     */
    public BukkitTask async(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, 0, -1);
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) { return schedule(plugin, runnable, 0, -1); }

    public void cancelTasks(Plugin plugin) {
        synchronized (this) { tasks.forEach(task -> { if (task.plugin == plugin) task.cancel(); }); }
    }

    public synchronized void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.next > tick) continue;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace(out);
                }
                if (task.period > 0) task.next += task.period;
                else task.cancel();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private synchronized void disableAll() {
        for (JavaPlugin plugin : plugins.keySet()) pluginManager.disablePlugin(plugin);
        plugins.clear();
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("Unknown command: " + words[0]);
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs one console line; false once the server has stopped. */
    public synchronized boolean exec(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        String[] rest = line.stripLeading().split(" ", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 4 ? at(w, 2) : new Location(world, 0.5, 64, 0.5));
                // No PlayerQuitEvent is fired, unlike on a real server. The player stays in the
                // known map, so op and permissions carry over to a later join.
                case "quit" -> online.remove(w[1]);
                case "op" -> player(w[1]).setOp(true);
                case "perm" -> player(w[1]).grant(w[2]);
                case "as" -> dispatch(player(w[1]), rest[2]);
                case "tab" -> {
                    CommandSender sender = w[1].equals("console") ? console : player(w[1]);
                    String[] words = rest[2].split(" ", -1);
                    PluginCommand command = commands.get(words[0].toLowerCase());
                    out.println(command == null || command.getTabCompleter() == null ? List.of() : command.getTabCompleter()
                            .onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
                }
                case "tp" -> player(w[1]).teleport(at(w, 2));
                case "use" -> use(player(w[1]), w.length > 4 ? at(w, 2).getBlock() : null);
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "close" -> player(w[1]).closeInventory();
                case "break" -> {
                    Block block = at(w, 2).getBlock();
                    if (!fire(new BlockBreakEvent(block, player(w[1]))).isCancelled()) block.setType(Material.AIR);
                }
                case "hit" -> fire(new EntityDamageByEntityEvent(entity(w[2])));
                case "interact" -> fire(new PlayerInteractAtEntityEvent(entity(w[2])));
                case "explode" -> explode(at(w, 1), Integer.parseInt(w[4]), w.length > 5);
                case "set" -> at(w, 1).getBlock().setType(Material.valueOf(w[4].toUpperCase()));
                case "block" -> out.println(at(w, 1).getBlock().getType());
                case "region" -> WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world))
                        .addRegion(w[1], Arrays.stream(w, 2, 8).mapToInt(Integer::parseInt).toArray());
                case "inv" -> print(player(w[1]).getInventory());
                case "open" -> {
                    Inventory open = player(w[1]).open;
                    if (open == null) out.println("no open inventory");
                    else print(open);
                }
                case "entities" -> world.entities.forEach(out::println);
                case "wait" -> tick(Integer.parseInt(w[1]));
                case "reload" -> {
                    List<ClassLoader> loaders = new ArrayList<>(plugins.values());
                    disableAll();
                    for (ClassLoader loader : loaders) load(loader);
                }
                case "stop" -> {
                    disableAll();
                    return false;
                }
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException e) {
            // A bad line or a fault in the plugin is reported and the console goes on, as a server does.
            out.println("Cannot run '" + line + "': " + e);
        }
        return true;
    }

    private Location at(String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no online player " + name);
        return player;
    }

    private Entity entity(String id) {
        for (Entity entity : world.entities) if (entity.getEntityId() == Integer.parseInt(id)) return entity;
        throw new IllegalArgumentException("no entity " + id);
    }

    private void print(Inventory inventory) {
        out.println(ChatColor.stripColor(inventory.title) + " (" + inventory.getSize() + " slots)");
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) out.println("  " + i + ": " + inventory.getItem(i));
        }
    }

    private void use(Player player, Block clicked) {
        Action action = clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
        if (fire(new PlayerInteractEvent(player, action, clicked)).isCancelled() || clicked == null) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) return;
        // The block is always placed on top of the clicked block. A real client places it against
        // whichever face was clicked.
        Block above = player.getWorld().getBlockAt(clicked.getX(), clicked.getY() + 1, clicked.getZ());
        if (fire(new BlockPlaceEvent(player, hand)).isCancelled()) return;
        above.setType(hand.getType());
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() == 0) player.getInventory().setItemInMainHand(null);
    }

    private void click(Player player, int slot) {
        Inventory open = player.open;
        if (open == null) throw new IllegalArgumentException("no open inventory");
        // Slots past the open inventory's last are the player's own, as a real client numbers them.
        Inventory from = slot < open.getSize() ? open : player.getInventory();
        Inventory to = from == open ? player.getInventory() : open;
        int index = from == open ? slot : slot - open.getSize();
        ItemStack item = from.getItem(index);
        if (fire(new InventoryClickEvent(player, open, from, item)).isCancelled() || item == null) return;
        Map<Integer, ItemStack> left = to.addItem(item);
        from.setItem(index, left.isEmpty() ? null : left.get(0));
    }

    private void explode(Location center, int radius, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = center.clone().add(x, y, z).getBlock();
                    // Takes every non-air block in a sphere of the given radius, for example 3 for
                    // radius 3 since 27 <= 9 fails and x*x+y*y+z*z <= 9 passes. A real explosion
                    // picks blocks by rays of random strength.
                    if (x * x + y * y + z * z <= radius * radius && !block.getType().isAir()) blocks.add(block);
                }
            }
        }
        Event event = byBlock ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks);
        fire(event);
        Set<Entity> removed = new HashSet<>();
        for (Entity entity : new ArrayList<>(world.entities)) {
            if (entity.getLocation().distance(center.clone().add(0.5, 0.5, 0.5)) > radius) continue;
            EntityDamageEvent.DamageCause cause = byBlock ? EntityDamageEvent.DamageCause.BLOCK_EXPLOSION : EntityDamageEvent.DamageCause.ENTITY_EXPLOSION;
            if (!fire(new EntityDamageEvent(entity, cause)).isCancelled()) removed.add(entity);
        }
        (byBlock ? ((BlockExplodeEvent) event).blockList() : ((EntityExplodeEvent) event).blockList()).forEach(block -> block.setType(Material.AIR));
        removed.forEach(Entity::remove);
    }
}
