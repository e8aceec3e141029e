/* Stand-in for the Paper server: loads plug-in jars as Paper does (plugin.yml, own class loader, data folder,
 * depend/softdepend order), ticks 20 times a second, and reads console lines from standard input.
 * Start: java -jar stubs-<version>-server.jar [--without <PluginName>]... <plug-in jar>... */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File root;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, Consumer<String[]>> words = new LinkedHashMap<>();
    private final Set<String> vanillaCommands = new HashSet<>();
    private final RecipeBook recipeBook = new RecipeBook();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final Logger logger;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private volatile boolean running = true;

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        this.logger = newLogger("Server", "");
        Bukkit.setServer(this);
        world("world");
        addCoreWords();
        PlayerWords.register(this);
        ObjectiveWords.register(this);
    }

    public static void main(String[] args) throws InterruptedException {
        Set<String> without = new HashSet<>();
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                without.add(args[++i]);
            } else {
                jars.add(Path.of(args[i]));
            }
        }
        StandInServer server = new StandInServer(new File("."), System.out::println);
        server.startPlugins(jars, without);
        server.runConsole(System.in);
    }

    /** Enables the stand-in plug-ins (unless left out), then loads and enables each plug-in jar or folder. */
    public void startPlugins(List<Path> pluginPaths, Set<String> without) {
        List<JavaPlugin> order = new ArrayList<>();
        standInPlugin(order, without, new GriefPreventionStandIn(), "GriefPrevention");
        standInPlugin(order, without, new CitizensStandIn(), "Citizens");
        standInPlugin(order, without, new PlaceholderApiStandIn(), "PlaceholderAPI");
        standInPlugin(order, without, new VaultStandIn(), "Vault");
        List<Object[]> loaded = new ArrayList<>();
        for (Path path : pluginPaths) {
            loaded.add(readDescription(path));
        }
        Set<String> names = new HashSet<>();
        for (JavaPlugin p : order) {
            names.add(p.getName());
        }
        while (!loaded.isEmpty()) {
            // When no pending plug-in has its depend and softdepend entries met, the first is
            // loaded anyway, and a name that is neither loaded nor pending counts as met, whereas
            // Paper refuses to load a plug-in whose hard dependency is missing.
            Object[] next = loaded.stream().filter(d -> dependenciesMet((PluginDescriptionFile) d[0], names, loaded))
                    .findFirst().orElse(loaded.getFirst());
            loaded.remove(next);
            PluginDescriptionFile description = (PluginDescriptionFile) next[0];
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {((Path) next[1]).toUri().toURL()},
                        StandInServer.class.getClassLoader());
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
                init(plugin, description, loader);
                order.add(plugin);
                names.add(description.getName());
            } catch (ReflectiveOperationException | IOException | LinkageError ex) {
                logger.log(Level.SEVERE, "Could not load plug-in " + description.getName(), ex);
            }
        }
        for (JavaPlugin plugin : order) {
            logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
                enabledOrder.add(plugin);
            } catch (RuntimeException | LinkageError ex) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
                pluginManager.disablePlugin(plugin);
            }
        }
    }

    private boolean dependenciesMet(PluginDescriptionFile d, Set<String> ready, List<Object[]> pending) {
        List<String> needed = new ArrayList<>(d.getDepend());
        needed.addAll(d.getSoftDepend());
        return needed.stream().allMatch(n -> ready.contains(n)
                || pending.stream().noneMatch(p -> ((PluginDescriptionFile) p[0]).getName().equals(n)));
    }

    private void standInPlugin(List<JavaPlugin> order, Set<String> without, JavaPlugin plugin, String name) {
        if (without.contains(name)) {
            return;
        }
        init(plugin, new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName(), List.of(), List.of(),
                Map.of(), Map.of()), StandInServer.class.getClassLoader());
        order.add(plugin);
    }

    @SuppressWarnings("unchecked")
    private Object[] readDescription(Path path) {
        try (URLClassLoader probe = new URLClassLoader(new URL[] {path.toUri().toURL()}, null);
                InputStream in = probe.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(path + " holds no plugin.yml");
            }
            Map<String, Object> yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
            ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).forEach((k, v) ->
                    cmds.put(k, v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
            Map<String, String> perms = new LinkedHashMap<>();
            ((Map<String, Object>) yml.getOrDefault("permissions", Map.of())).forEach((k, v) -> perms.put(k,
                    String.valueOf(v instanceof Map<?, ?> m && m.get("default") != null ? m.get("default") : "op").toLowerCase(Locale.ROOT)));
            // A missing name, version or main becomes the text "null" here, where Bukkit rejects
            // the plugin.yml as invalid.
            return new Object[] {new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                    String.valueOf(yml.get("main")), (List<String>) yml.getOrDefault("depend", List.of()),
                    (List<String>) yml.getOrDefault("softdepend", List.of()), cmds, perms), path};
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void init(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(this, description, new File(getPluginsFolder(), description.getName()), loader,
                newLogger(description.getName(), "[" + description.getName() + "] "));
        pluginManager.addPlugin(plugin);
        permissionDefaults.putAll(description.permissions());
        for (PluginCommand command : plugin.getCommands()) {
            // The first plug-in to claim a label or alias keeps it, and no prefixed label such as
            // pluginname:command is registered, unlike Bukkit's command map, which always
            // registers that fallback form.
            commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    private Logger newLogger(String name, String prefix) {
        Logger log = Logger.getLogger("standin." + name + "." + UUID.randomUUID());
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    print("    " + record.getThrown());
                    Throwable cause = record.getThrown();
                    for (StackTraceElement e : cause.getStackTrace()) {
                        print("        at " + e);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
                flush();
            }
        });
        return log;
    }

    /** Reads console lines until end of input or 'stop', ticking 20 times a second on this (the main) thread. */
    public void runConsole(InputStream input) throws InterruptedException {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                logger.warning("Console input failed: " + ex.getMessage());
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            for (String line; running && (line = lines.poll()) != null; ) {
                execute(line);
            }
            if (!running) {
                break;
            }
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    /** Runs one console line: a word of the host's part, or else a console command. */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        print("> " + trimmed);
        String[] parts = trimmed.split(" +");
        Consumer<String[]> word = words.get(parts[0].toLowerCase(Locale.ROOT));
        if (word == null) {
            dispatchCommand(console, trimmed);
            return;
        }
        try {
            word.accept(Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            print("Cannot run '" + trimmed + "': " + ex);
        }
    }

    public void addWord(String name, Consumer<String[]> action) {
        words.put(name, action);
    }

    public void removeWord(String name) {
        words.remove(name);
    }

    /** A word that is also a vanilla command: plug-ins may run it through dispatchCommand. */
    public void addVanillaCommand(String name, Consumer<String[]> action) {
        addWord(name, action);
        vanillaCommands.add(name);
    }

    /** The plug-in command registered under that name or alias, or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    RecipeBook recipeBook() {
        return recipeBook;
    }

    private void addCoreWords() {
        addWord("stop", args -> stop());
        addWord("tick", args -> tick(args.length > 0 ? Integer.parseInt(args[0]) : 1));
        addWord("world", args -> print("World " + world(args[0]).getName() + " is loaded."));
        addWord("join", args -> join(args[0], args.length > 1 && args[1].equalsIgnoreCase("op")));
        addWord("quit", args -> quit(player(args[0])));
        addWord("as", args -> dispatchCommand(player(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
        addWord("spawn", this::spawnWord);
        addWord("entities", args -> {
            Map<String, Integer> counts = new TreeMap<>();
            for (Entity entity : world(args[0]).getEntities()) {
                counts.merge(entity.getType().name(), 1, Integer::sum);
            }
            print("Entities in " + args[0] + ": " + (counts.isEmpty() ? "none" : counts.toString()));
        });
    }

    /** spawn <world> <ENTITY_TYPE> <x> <z> [count] [name=<text>] [tag=<text>] [tamed] [saddled] [rider=<player>] */
    private void spawnWord(String[] args) {
        World world = world(args[0]);
        EntityType type = EntityType.valueOf(args[1].toUpperCase(Locale.ROOT));
        double x = Double.parseDouble(args[2]);
        double z = Double.parseDouble(args[3]);
        int count = args.length > 4 && args[4].matches("\\d+") ? Integer.parseInt(args[4]) : 1;
        for (int i = 0; i < count; i++) {
            Entities.State state = Entities.spawn(type, new Location(world, x, 64, z));
            for (String option : Arrays.copyOfRange(args, 4, args.length)) {
                if (option.startsWith("name=")) {
                    state.customName = option.substring(5);
                } else if (option.startsWith("tag=")) {
                    state.tags.add(option.substring(4));
                } else if (option.equals("tamed")) {
                    state.tamed = true;
                } else if (option.equals("saddled")) {
                    state.saddled = true;
                } else if (option.startsWith("rider=")) {
                    state.mount(player(option.substring(6)));
                }
            }
        }
        print("Spawned " + count + " " + type + " in " + world.getName() + " at (" + x + ", " + z + ").");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        player.setOp(op);
        if (!player.isOnline()) {
            player.setOnline(true);
            player.setLocation(new Location(world("world"), 0.5, 64, 0.5));
            player.getWorld().addEntity(player);
            print(name + " joined the game" + (op ? " (op)" : "") + ".");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.remove();
        player.setOnline(false);
        print(player.getName() + " left the game.");
    }

    /** The online player of that name; the console words need one. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException("No online player " + name);
        }
        return player;
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new World(name));
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (int i = enabledOrder.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = enabledOrder.get(i);
            logger.info("Disabling " + plugin.getName());
            try {
                pluginManager.disablePlugin(plugin);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
            }
        }
        print("Server stopped.");
    }

    String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    synchronized void print(String line) {
        out.accept(line);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public int broadcastMessage(String message) {
        print("[Broadcast] " + ChatColor.stripColor(message));
        Collection<StandInPlayer> online = getOnlinePlayers();
        // Every online player gets the message with no permission check and no printed line, while
        // Bukkit sends broadcasts only to holders of bukkit.broadcast.user.
        for (StandInPlayer player : online) {
            player.getMessages().add(ChatColor.stripColor(message));
        }
        return online.size();
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public File getPluginsFolder() {
        return new File(root, "plugins");
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        // The stored name must match in case here, whereas Bukkit's getPlayerExact ignores case.
        return player != null && player.isOnline() && player.getName().equals(name) ? player : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, name);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null && vanillaCommands.contains(label) && sender.isOp()) {
            try {
                words.get(label).accept(Arrays.copyOfRange(parts, 1, parts.length));
                return true;
            } catch (RuntimeException ex) {
                sender.sendMessage("Cannot run '" + commandLine + "': " + ex);
                return false;
            }
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Exceptions from the command are logged and answered with the internal-error message and
        // false, whereas Bukkit's dispatchCommand passes them on to the caller wrapped in a
        // CommandException.
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | LinkageError ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return recipeBook.iterator();
    }

    @Override
    public List<Recipe> getRecipesFor(ItemStack result) {
        return recipeBook.recipesFor(result);
    }
}
