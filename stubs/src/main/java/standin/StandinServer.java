// Stand-in server (GalteVik's, not Paper): the host that runs the plug-in, with the test API and the console acts.
package standin;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: loads the plug-in named by plugin.yml on the classpath (after the named stand-in
 * plug-ins), runs the main thread, and carries out the console lines. In run mode (Main) the main thread ticks
 * 20 times a second and reads standard input; in test mode (start) the test drives ticks with tick().
 */
public class StandinServer extends Server {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final boolean runMode;
    private volatile boolean stopped;
    private int nextPort = 50000;
    private final Map<String, Consumer<String>> acts = new LinkedHashMap<>();
    private final Map<String, PluginMeta> standinMetas = new LinkedHashMap<>();
    private final Map<String, Supplier<? extends JavaPlugin>> standinFactories = new LinkedHashMap<>();
    private final BlockingQueue<String> consoleLines = new LinkedBlockingQueue<>();

    private StandinServer(Path dir, boolean runMode) {
        super(dir.toAbsolutePath());
        this.runMode = runMode;
        setMeasured(runMode);
    }

    // ---- start ----

    /** Test mode: starts a server in workDir with the named stand-in plug-ins (unknown names are skipped). */
    public static StandinServer start(Path workDir, String... standinPlugins) {
        return boot(workDir, false, standinPlugins);
    }

    /** Run mode (Main): starts, then runs the main thread here until stop; console lines come from standard input. */
    public static void run(Path workDir, String... standinPlugins) {
        StandinServer s = boot(workDir, true, standinPlugins);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) s.consoleLines.add(l);
            } catch (IOException ignored) {
                // console closed: the server keeps running
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!s.stopped) {
            for (String l; !s.stopped && (l = s.consoleLines.poll()) != null; ) {
                try {
                    s.line(l);
                } catch (RuntimeException e) {
                    s.log(Level.SEVERE, "Console line failed: " + l, e);
                }
            }
            if (s.stopped) break;
            s.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { break; }
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    private static StandinServer boot(Path workDir, boolean runMode, String... names) {
        try {
            Files.deleteIfExists(workDir.resolve("logs/latest.log"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandinServer s = new StandinServer(workDir, runMode);
        HandlerList.clearAll();
        Bukkit.setServer(s);
        s.worlds.put("world", new World("world", World.Environment.NORMAL));
        s.worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        s.registerActs();
        s.registerVanillaCommands();
        for (Extension e : ServiceLoader.load(Extension.class)) e.register(s);
        for (String name : names) {
            PluginMeta meta = s.standinMetas.get(name);
            if (meta == null) s.log(Level.WARNING, "Unknown stand-in plug-in " + name + " (skipped)");
            else s.load(meta, s.standinFactories.get(name).get());
        }
        PluginMeta meta = readPluginYml();
        try {
            s.load(meta, (JavaPlugin) Class.forName(meta.getMainClass()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + meta.getMainClass(), e);
        }
        s.log(Level.INFO, "Done! Stand-in server ready in " + s.dir);
        return s;
    }

    @SuppressWarnings("unchecked")
    private static PluginMeta readPluginYml() {
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            Map<String, Object> y = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
            if (y.get("commands") instanceof Map<?, ?> m)
                m.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
            List<String> soft = y.get("softdepend") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
            return new PluginMeta(String.valueOf(y.get("name")), String.valueOf(y.get("main")),
                    String.valueOf(y.get("version")), soft, commands);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes plugins/NAME/, registers the plug-in's commands, enables it. */
    private void load(PluginMeta meta, JavaPlugin plugin) {
        plugin.init(meta, dir.resolve("plugins").resolve(meta.getName()).toFile());
        getPluginManager().addPlugin(plugin);
        meta.commands().forEach((name, keys) -> {
            List<String> aliases = keys.get("aliases") instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : keys.get("aliases") instanceof String a ? List.of(a) : List.of();
            registerCommand(meta.getName().toLowerCase(Locale.ROOT), new PluginCommand(name, aliases,
                    (String) keys.get("permission"), (String) keys.get("usage"), plugin));
        });
        getPluginManager().enablePlugin(plugin);
    }

    // ---- extension hooks ----

    /** Adds (or replaces) a console line: the first word, and what to do with the rest of the line. */
    public void act(String word, Consumer<String> handler) { acts.put(word.toLowerCase(Locale.ROOT), handler); }

    /** Makes a stand-in plug-in available by name for start(dir, names...). */
    public void standinPlugin(PluginMeta meta, Supplier<? extends JavaPlugin> factory) {
        standinMetas.put(meta.getName(), meta);
        standinFactories.put(meta.getName(), factory);
    }

    // ---- the test API (the console acts call the same methods) ----

    /** Runs any console line: an act by its first word, or else a console command. */
    public void line(String line) {
        String l = line.strip();
        if (l.isEmpty()) return;
        String[] w = l.split("\\s+", 2);
        Consumer<String> act = acts.get(w[0].toLowerCase(Locale.ROOT));
        if (act != null) act.accept(w.length > 1 ? w[1] : "");
        else console(l);
    }

    /** A console command (a leading slash is dropped). */
    public boolean console(String command) {
        return dispatchCommand(getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
    }

    /** A player connects: pre-login (refused: printed as [kick NAME] text, returns null), then join. */
    public Player join(String name, boolean op) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        KnownPlayer k = knownPlayer(name);
        PlayerProfile profile = new PlayerProfile(k.getUniqueId(), k.getName());
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(profile);
        CompletableFuture.runAsync(() -> getPluginManager().callEvent(pre)).join();
        Component refusal = pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED ? pre.kickMessage() : null;
        BanEntry<PlayerProfile> ban = getProfileBans().getBanEntry(profile);
        if (refusal == null && ban != null) refusal = banMessage(ban);
        if (refusal != null) {
            print("[kick " + k.getName() + "] " + PLAIN.serialize(refusal).replace("\n", " | "));
            log(Level.INFO, k.getName() + " lost connection: refused at login");
            return null;
        }
        if (op) k.setOp(true);
        if (!k.hasPlayedBefore()) k.setFirstPlayed(System.currentTimeMillis());
        World world = getWorld("world");
        Player p = new Player(k, world.getSpawnLocation(), nextPort++);
        players.put(k.getName().toLowerCase(Locale.ROOT), p);
        world.addEntity(p);
        log(Level.INFO, k.getName() + " joined the game");
        getPluginManager().callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        if (p != null) disconnect(p);
    }

    /** NAME's client sends JSON on galtevik:main. */
    public void send(String name, String json) {
        Player p = player(name);
        if (p != null) getMessenger().dispatchIncomingMessage(p, "galtevik:main", json.getBytes(StandardCharsets.UTF_8));
    }

    /** NAME types a command: the pre-process event, then (unless cancelled) the command. */
    public void as(String name, String line) {
        Player p = player(name);
        if (p == null) return;
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line.startsWith("/") ? line : "/" + line);
        log(Level.INFO, p.getName() + " issued server command: " + e.getMessage());
        getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        dispatchCommand(p, e.getMessage().substring(1));
    }

    /** NAME chats: the async chat event off the main thread, then, unless cancelled, {@code <NAME> text} to all. */
    public void chat(String name, String text) {
        Player p = player(name);
        if (p == null) return;
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        CompletableFuture.runAsync(() -> getPluginManager().callEvent(e)).join();
        if (e.isCancelled()) return;
        // Paper renders chat through the event's renderer for each of its viewers. This stub
        // ignores both and broadcasts one fixed "<NAME> " line, followed by the event's message,
        // to everyone.
        broadcast(Component.text("<" + p.getName() + "> ").append(e.message()));
    }

    /** Sets (value true/false) a permission node on an online player. */
    public void perm(String name, String node, boolean value) {
        Player p = player(name);
        if (p != null) p.setPermission(node, value);
    }

    /** A server-list ping with this virtual host; prints {@code [ping HOST] motd} and returns the MOTD. */
    public String ping(String host) {
        PaperServerListPingEvent e = new PaperServerListPingEvent(InetSocketAddress.createUnresolved(host, 25565),
                Component.text(getMotd()));
        getPluginManager().callEvent(e);
        String motd = PLAIN.serialize(e.motd());
        print("[ping " + host + "] " + motd);
        return motd;
    }

    /** Runs main-thread ticks now. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ticks (about one every 5 ms) until a printed line (any so far, see clearOutput) matches; throws after timeout. */
    public String await(Predicate<String> match, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            for (String l : output()) if (match.test(l)) return l;
            if (System.nanoTime() > end) {
                List<String> out = output();
                throw new AssertionError("No printed line matched within " + timeout + "; last lines:\n"
                        + String.join("\n", out.subList(Math.max(0, out.size() - 20), out.size())));
            }
            tick();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Disables every plug-in; in run mode the process then ends. */
    public void stop() { shutdown(); }

    @Override
    public void shutdown() {
        if (stopped) return;
        log(Level.INFO, "Stopping server");
        for (Player p : getOnlinePlayers()) p.kick(Component.text("Server closed"));
        super.shutdown();
        stopped = true;
    }

    public boolean isStopped() { return stopped; }

    private Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) log(Level.INFO, "No player " + name + " online");
        return p;
    }

    // ---- console acts ----

    private void registerActs() {
        act("join", r -> { String[] a = r.split("\\s+"); join(a[0], a.length > 1 && a[1].equalsIgnoreCase("op")); });
        act("quit", r -> quit(r.strip()));
        act("send", r -> { String[] a = r.split("\\s+", 2); send(a[0], a.length > 1 ? a[1] : "{}"); });
        act("as", r -> { String[] a = r.split("\\s+", 2); if (a.length > 1) as(a[0], a[1]); });
        act("chat", r -> { String[] a = r.split("\\s+", 2); if (a.length > 1) chat(a[0], a[1]); });
        act("perm", r -> {
            String[] a = r.split("\\s+");
            if (a.length >= 2) perm(a[0], a[1], a.length < 3 || Boolean.parseBoolean(a[2]));
        });
        act("ping", r -> ping(r.strip()));
        act("stop", r -> stop());
    }

    // ---- vanilla commands: give, tp, say, op, stop ----

    /** A vanilla command: needs minecraft.command.NAME (true for operators). */
    private static final class Vanilla extends Command {
        private final BiPredicate<CommandSender, String[]> body;

        Vanilla(String name, BiPredicate<CommandSender, String[]> body) {
            super(name, List.of(), "minecraft.command." + name, null);
            this.body = body;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!sender.hasPermission(getPermission())) {
                sender.sendMessage("Unknown or incomplete command, see below for error");
                return false;
            }
            return body.test(sender, args);
        }
    }

    private void registerVanillaCommands() {
        registerCommand("minecraft", new Vanilla("give", this::give));
        registerCommand("minecraft", new Vanilla("tp", this::tp));
        registerCommand("minecraft", new Vanilla("say", (s, a) -> {
            broadcast(Component.text("[" + (s instanceof Player ? s.getName() : "Server") + "] " + String.join(" ", a)));
            return true;
        }));
        registerCommand("minecraft", new Vanilla("op", (s, a) -> {
            if (a.length < 1) return false;
            knownPlayer(a[0]).setOp(true);
            s.sendMessage("Made " + a[0] + " a server operator");
            return true;
        }));
        registerCommand("minecraft", new Vanilla("stop", (s, a) -> { Bukkit.shutdown(); return true; }));
    }

    private Player target(CommandSender sender, String name) {
        // Only @s and @p are read as selectors, and both mean the sender itself (null when the
        // sender is the console). Other selectors such as @a or @r are looked up as player names,
        // unlike vanilla, which resolves them to players.
        Player p = name.equals("@s") || name.equals("@p") ? (sender instanceof Player self ? self : null) : getPlayerExact(name);
        if (p == null) sender.sendMessage("No player was found");
        return p;
    }

    private static final Pattern DATA = Pattern.compile("\"([a-z0-9_.-]+:[a-z0-9_./-]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** give NAME ITEM [COUNT]; ITEM may carry [custom_data={PublicBukkitValues:{"ns:key":"value",...}}]. */
    private boolean give(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        Player p = target(sender, args[0]);
        if (p == null) return false;
        String item = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).strip();
        int count = 1;
        Matcher tail = Pattern.compile("\\s+(\\d+)$").matcher(item);
        if (tail.find()) {
            count = Integer.parseInt(tail.group(1));
            item = item.substring(0, tail.start());
        }
        int bracket = item.indexOf('[');
        String id = bracket < 0 ? item : item.substring(0, bracket);
        Material type = Material.matchMaterial(id);
        if (type == null) {
            sender.sendMessage("Unknown item '" + id + "'");
            return false;
        }
        ItemStack stack = new ItemStack(type, count);
        // Vanilla give reads any item component. Here only quoted "ns:key":"value" string pairs
        // are taken from the brackets, each stored as STRING persistent data. Other components and
        // non-string values are ignored.
        if (bracket >= 0) {
            ItemMeta meta = stack.getItemMeta();
            Matcher m = DATA.matcher(item.substring(bracket));
            while (m.find())
                meta.getPersistentDataContainer().set(NamespacedKey.fromString(m.group(1)), PersistentDataType.STRING,
                        m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
            stack.setItemMeta(meta);
        }
        p.getInventory().addItem(stack);
        sender.sendMessage("Gave " + count + " [" + type.getKey().getKey() + "] to " + p.getName());
        return true;
    }

    /** tp NAME X Y Z or tp NAME OTHER. */
    private boolean tp(CommandSender sender, String[] args) {
        if (args.length != 2 && args.length != 4) return false;
        Player p = target(sender, args[0]);
        if (p == null) return false;
        Location to;
        if (args.length == 2) {
            Player other = target(sender, args[1]);
            if (other == null) return false;
            to = other.getLocation();
        } else {
            try {
                // Vanilla tp also accepts relative (~) and local (^) coordinates. Here each
                // coordinate must parse as a plain number, so "~" gets the "Expected a number"
                // reply.
                to = new Location(p.getWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
            } catch (NumberFormatException e) {
                sender.sendMessage("Expected a number");
                return false;
            }
        }
        p.teleport(to);
        sender.sendMessage("Teleported " + p.getName() + " to " + to.getX() + ", " + to.getY() + ", " + to.getZ());
        return true;
    }
}
