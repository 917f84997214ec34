// Stand-in for the Paper API type org.bukkit.Server (GalteVik's stand-in server, not Paper).
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server as plug-ins see it: players, worlds, commands, scheduler, plug-ins, services, channels, bans.
 * It prints what reaches players and writes its log (standard output, logs/latest.log); the host
 * (standin.StandinServer) adds the console acts on top.
 */
public class Server {
    /** A player the server has seen: name, op, first join, ticks played. */
    public static final class KnownPlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;
        private volatile boolean op;
        private long firstPlayed;
        private long playTicks;

        public KnownPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOp() { return op; }
        @Override public void setOp(boolean op) { this.op = op; }
        @Override public Player getPlayer() { return name == null ? null : Bukkit.getPlayerExact(name); }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public long getFirstPlayed() { return firstPlayed; }
        @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
        public void setFirstPlayed(long millis) { firstPlayed = millis; }
        public long getPlayTicks() { return playTicks; }
        public void addPlayTicks(long ticks) { playTicks += ticks; }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    protected final Path dir;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final ProfileBanList profileBans = new ProfileBanList();
    protected final Map<String, World> worlds = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    protected final Map<String, Player> players = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    protected final Map<UUID, KnownPlayer> known = new ConcurrentHashMap<>();
    protected final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final long[] tickNanos = new long[100];
    private final long[] tickStarts = new long[1200];
    private volatile boolean measured;

    protected Server(Path dir) {
        this.dir = dir;
    }

    // ---- output ----

    /** Prints one line to standard output and keeps it for output(). */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() { output.clear(); }

    public void log(Level level, String text) { log(level, text, null); }

    /** A log line {@code [HH:mm:ss LEVEL] text} (WARNING shows as WARN, SEVERE as ERROR), also in logs/latest.log. */
    public synchronized void log(Level level, String text, Throwable thrown) {
        String name = level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : "INFO";
        StringBuilder sb = new StringBuilder("[" + LocalTime.now().format(TIME) + " " + name + "] " + text);
        if (thrown != null) {
            StringWriter w = new StringWriter();
            thrown.printStackTrace(new PrintWriter(w));
            sb.append('\n').append(w.toString().stripTrailing());
        }
        for (String line : sb.toString().split("\n")) print(line);
        try {
            Path file = dir.resolve("logs/latest.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append('\n').toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // the log file is a copy of standard output
        }
    }

    // ---- services ----

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public String getMotd() { return "A Minecraft Server"; }
    public String getMinecraftVersion() { return "1.21.4"; }
    public int getMaxPlayers() { return 20; }
    public boolean getOnlineMode() { return false; }

    // ---- ticks ----

    public int getCurrentTick() { return (int) scheduler.currentTick(); }

    /**
     * One main-thread tick: scheduled tasks, then each world (its entities); its time is measured for
     * getAverageTickTime, its start for getTPS.
     */
    public void tick() {
        long start = System.nanoTime();
        int n = getCurrentTick();
        tickStarts[n % tickStarts.length] = start;
        scheduler.tick();
        for (World w : getWorlds()) w.tick();
        tickNanos[n % tickNanos.length] = System.nanoTime() - start;
    }

    /** Stand-in: whether getTPS measures real tick times (run mode) or reports 20 (ticks driven by a test). */
    protected void setMeasured(boolean measured) { this.measured = measured; }

    public double[] getTPS() {
        int n = getCurrentTick();
        if (!measured || n < 2) return new double[] { 20, 20, 20 };
        int span = Math.min(n - 1, tickStarts.length - 1);
        long newest = tickStarts[(n - 1) % tickStarts.length], oldest = tickStarts[(n - 1 - span) % tickStarts.length];
        double tps = Math.min(20, span / ((newest - oldest) / 1e9));
        return new double[] { tps, tps, tps };
    }

    /** Average milliseconds of work per tick over the last 100 ticks. */
    public double getAverageTickTime() {
        int n = Math.min(getCurrentTick(), tickNanos.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / 1e6 / n;
    }

    // ---- worlds and entities ----

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID id) {
        for (World w : getWorlds()) if (w.getUID().equals(id)) return w;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (World w : getWorlds()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    // ---- players ----

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** Exact name first, then the only online name starting with it (as Bukkit does). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player p : getOnlinePlayers()) {
            if (!p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) continue;
            if (found != null) return null;
            found = p;
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : known.getOrDefault(id, new KnownPlayer(id, null));
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (KnownPlayer k : known.values()) if (k.getName().equalsIgnoreCase(name)) return k;
        return null;
    }

    /** Stand-in: the known record of a name (offline-mode id), made on first use. */
    public KnownPlayer knownPlayer(String name) {
        for (KnownPlayer k : known.values()) if (k.getName().equalsIgnoreCase(name)) return k;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return known.computeIfAbsent(id, i -> new KnownPlayer(i, name));
    }

    /** Stand-in: a player leaves (quit or kick): quit event, out of the world and the online list. */
    public void disconnect(Player player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOffline();
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.getWorld().removeEntity(player);
        log(Level.INFO, player.getName() + " left the game");
    }

    // ---- bans ----

    @SuppressWarnings("unchecked")
    public <B extends BanList<?>> B getBanList(BanListType<B> type) { return (B) profileBans; }

    public ProfileBanList getProfileBans() { return profileBans; }

    /** The server's own refusal of a banned profile. */
    public static Component banMessage(BanEntry<PlayerProfile> entry) {
        return Component.text("You are banned from this server.\nReason: " + entry.getReason()
                + (entry.getExpiration() == null ? "" : "\nYour ban will be removed on " + entry.getExpiration()));
    }

    // ---- chat and commands ----

    /** Sends a message to every online player and the console. */
    public int broadcast(Component message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * Stand-in: registers a command under its name, its aliases and prefix:name. A plug-in's command takes a bare
     * name from a vanilla one; between plug-ins the first keeps it.
     */
    public void registerCommand(String prefix, Command command) {
        List<String> names = new ArrayList<>(command.getAliases());
        names.add(0, command.getName());
        for (String n : names) {
            commands.merge(n.toLowerCase(Locale.ROOT), command, (old, neu) -> old instanceof PluginCommand ? old : neu);
            commands.put(prefix + ":" + n.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Runs a command line (no leading slash) as the sender; an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Disables the plug-ins and stops; the host decides whether the process ends. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
        asyncScheduler.shutdown();
    }
}
