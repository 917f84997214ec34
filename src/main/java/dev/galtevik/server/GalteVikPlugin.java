/*
 * Runs the server side of a custom client channel. JSON messages arriving on CHANNEL are parsed in
 * onPluginMessageReceived, routed by their "t" field to moderation, reports, lag, region, console
 * and other services, and answered as JSON through send. onEnable builds those services in a fixed
 * order and starts two repeating tasks: one pushes tick statistics every second, the other resends
 * the welcome whenever a player's permission snapshot changes. The maps galtevikUsers, capes and
 * sentPermissions hold per-player state; a "hello" message adds a player, onQuit removes them, and
 * broadcastUsers shares the list with every client user.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galtevik.server.api.GalteVikApi;
import dev.galtevik.server.api.GalteVikClientJoinEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Główna klasa pluginu GalteVik: kanał klienta, integracje i komendy administracji. */
public final class GalteVikPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * Single channel name used for both directions: it is registered for outgoing and incoming
     * messages, and every reply from send goes out on it.
     */
    public static final String CHANNEL = "galtevik:main";

    /**
     * Player UUID to the client version string sent in "hello"; holding a key is what marks a
     * player as a client user, and several handlers refuse or skip players without one.
     */
    private final Map<UUID, String> galtevikUsers = new ConcurrentHashMap<>();
    /**
     * Cape id per player, stored only after setCape has checked the id pattern and the
     * galtevik.cape permission; broadcastUsers reads it.
     */
    private final Map<UUID, String> capes = new ConcurrentHashMap<>();
    /** Ostatnio wysłane uprawnienia, do wykrycia zmian live. */
    private final Map<UUID, String> sentPermissions = new ConcurrentHashMap<>();
    /**
     * Stays null when the LuckPerms plugin is not enabled, which switches has and rank to their
     * permission-only fallback.
     */
    private LuckPermsHook luckPerms;
    /**
     * Built in onEnable after the integrations are detected; it is handed the detected tools and
     * ban plugin before it is registered as a listener.
     */
    private Moderation moderation;
    private Reports reports;
    /**
     * Set once in onEnable from whether WorldGuard is enabled; every region message and the two
     * region flags in permissions check it first.
     */
    private boolean worldGuard;
    /** Serwer-usługa do GUI w grze (z innych pluginów przez Bukkit.getServicesManager). */
    private ServerUi ui;
    /**
     * Only built when luckPerms is non-null, so luckPermsPresent and the lp_* message cases depend
     * on that hook.
     */
    private LuckPermsPanel lpPanel;
    /**
     * Stays null when network.enabled is false; the kod/code and discord subcommands check for
     * that before using it.
     */
    private NetworkLink network;
    /**
     * Created with the plugin instance itself, so it exists before onEnable registers it as a
     * listener.
     */
    private final ListingVerify listingVerify = new ListingVerify(this);
    private final LagFinder lagFinder = new LagFinder();
    private CoreProtectHook coreProtect;
    private ChatService chat;
    private SkinService skins;
    private Scheduler scheduler;
    private Spectate spectate;
    private Discord discord;
    private AuditLog audit;
    private ServerFiles files;
    private final EconomyBridge economy = new EconomyBridge();
    /**
     * Result of Database.open, kept nullable; onDisable closes it only when present.
     */
    private @Nullable Database database;
    private StaffChat staffChat;
    private TeamWaypoints waypoints;
    private PlayerNotes notes;
    private Freeze freeze;
    private Duty duty;
    private ServerHistory history;
    private StaffStats stats;
    private AdminConfirm adminConfirm;
    private ServerConsole console;
    private ArmorStands armorStands;
    private Replay replay;

    /**
     * Order matters here: the channels are registered first, the data folder is moved before
     * saveDefaultConfig, and the API service plus the two timers come last, after every service
     * they call exists.
     */
    @Override
    public void onEnable() {
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        // An existing sibling folder named LuminaServer is renamed into the data folder only when
        // the data folder does not yet exist. This must come before saveDefaultConfig, which would
        // create the folder and make the rename condition false.
        File old = new File(getDataFolder().getParentFile(), "LuminaServer");
        if (!getDataFolder().exists() && old.isDirectory() && old.renameTo(getDataFolder())) {
            getLogger().info("Przeniesiono ustawienia z plugins/LuminaServer do plugins/GalteVik");
        }
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(listingVerify, this);
        // LuckPermsHook.create sięga po API LuckPerms tylko, gdy plugin jest włączony;
        // bez LuckPerms startuje zwykły tryb z rangami z uprawnień.
        luckPerms = getServer().getPluginManager().isPluginEnabled("LuckPerms") ? LuckPermsHook.create(getLogger()) : null;
        // The panel needs the hook, so without LuckPerms lpPanel stays null and the lp_* messages
        // are ignored.
        if (luckPerms != null) lpPanel = new LuckPermsPanel(this);
        discord = new Discord(this);
        database = Database.open(this);
        audit = new AuditLog(this);
        files = new ServerFiles(this);
        staffChat = new StaffChat(this);
        waypoints = new TeamWaypoints(this);
        notes = new PlayerNotes(this);
        freeze = new Freeze(this);
        getServer().getPluginManager().registerEvents(freeze, this);
        getServer().getPluginManager().registerEvents(staffChat, this);
        getServer().getPluginManager().registerEvents(new TextColors(this), this);
        getServer().getPluginManager().registerEvents(new SpecialItems(this), this);
        armorStands = new ArmorStands(this);
        // Each getCommand result is null-checked, so the plugin still starts when the command is
        // absent from the plugin description.
        PluginCommand sc = getCommand("sc");
        if (sc != null) sc.setExecutor(staffChat);
        spectate = new Spectate(this);
        getServer().getPluginManager().registerEvents(spectate, this);
        replay = new Replay(this);
        getServer().getPluginManager().registerEvents(replay, this);
        scheduler = new Scheduler(this);
        console = new ServerConsole(this);
        // The scheduler is started only after the console exists.
        scheduler.start();
        UpdateChecker updates = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updates, this);
        updates.start();
        chat = new ChatService(this);
        getServer().getPluginManager().registerEvents(chat, this);
        skins = new SkinService(this);
        getServer().getPluginManager().registerEvents(skins, this);
        PluginCommand skorka = getCommand("skorka");
        if (skorka != null) skorka.setExecutor(skins);
        // Network linking is on unless the config sets network.enabled to false; the link receives
        // lpPanel, which can be null here.
        if (getConfig().getBoolean("network.enabled", true)) {
            network = new NetworkLink(this, lpPanel, new MapService(this), chat);
            network.start();
        }
        // CoreProtectHook.create is only called when CoreProtect is enabled; it can still return
        // null, which the next line and the co_* cases check.
        if (getServer().getPluginManager().isPluginEnabled("CoreProtect")) coreProtect = CoreProtectHook.create(this);
        if (coreProtect != null) getLogger().info("Integracja z CoreProtect: historia bloków i cofanie zmian");
        moderation = new Moderation(this);
        // Moderation receives both detected integrations before it is registered as a listener, so
        // its handlers see them from the first event.
        ServerTools tools = ServerTools.detect(getLogger());
        moderation.setTools(tools);
        BanPlugin bans = BanPlugin.detect();
        moderation.setBans(bans);
        // With both a ban plugin and tools detected the tools line mentions only panel actions;
        // with tools alone it mentions penalties and actions, since punishments then go through
        // the tools.
        if (bans != null) getLogger().info("Integracja z " + bans.name() + ": kary z panelu trafiają do jego systemu");
        if (tools != null) getLogger().info("Integracja z " + tools.name()
                + (bans != null ? ": akcje w panelu graczy" : ": kary i akcje w panelu graczy"));
        getServer().getPluginManager().registerEvents(moderation, this);
        worldGuard = getServer().getPluginManager().isPluginEnabled("WorldGuard");
        reports = new Reports(this);
        duty = new Duty(this);
        history = new ServerHistory(this);
        adminConfirm = new AdminConfirm(this);
        getServer().getPluginManager().registerEvents(adminConfirm, this);
        stats = new StaffStats(this);
        PluginCommand dyzur = getCommand("dyzur");
        if (dyzur != null) { dyzur.setExecutor(duty); dyzur.setTabCompleter(duty); }
        PluginCommand report = getCommand("report");
        if (report != null) { report.setExecutor(reports); report.setTabCompleter(reports); }
        // ServerUi is created late, so toast guards against it being null during earlier startup.
        ui = new ServerUi(this);
        // Registers ui as the GalteVikApi service so other plugins can look it up through the
        // services manager.
        getServer().getServicesManager().register(GalteVikApi.class, ui, this, ServicePriority.Normal);
        // Wskaznik TPS do paska staffa (tylko dla osob z uprawnieniem).
        getServer().getScheduler().runTaskTimer(this, this::sendStats, 20L, 20L);
        // Zmiany uprawnien i rang trafiaja do klientow bez relogu.
        getServer().getScheduler().runTaskTimer(this, () -> refreshPermissions(), 100L, 100L);
        // The startup log line reports whether the LuckPerms hook was obtained.
        getLogger().info("GalteVik gotowy" + (luckPerms != null ? " (LuckPerms: tak)" : " (LuckPerms: brak)"));
        // Announces the server as started through the Discord service once all other setup has
        // finished.
        discord.server(true);
    }

    /**
     * Every field is null-checked because onEnable may have stopped before assigning it; staff
     * stats are saved first, and the channels are unregistered last.
     */
    @Override
    public void onDisable() {
        if (stats != null) stats.save();
        if (network != null) network.stop();
        if (scheduler != null) scheduler.stop();
        if (spectate != null) spectate.stopAll();
        if (discord != null) discord.server(false);
        if (replay != null) replay.stop();
        if (database != null) database.close();
        // Removes the GalteVikApi registration made in onEnable, along with any other service this
        // plugin registered.
        getServer().getServicesManager().unregisterAll(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    /**
     * Entry point for all client messages. Messages on other channels, payloads that are not a
     * JSON object and unknown or missing "t" values are dropped without a reply. Most cases check
     * a permission through has before doing anything.
     */
    @Override
    public void onPluginMessageReceived(@NonNull String channel, @NonNull Player player, byte @NonNull [] data) {
        if (!CHANNEL.equals(channel)) return;
        JsonObject msg;
        try {
            // The bytes are decoded as UTF-8, matching how send encodes outgoing messages.
            msg = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException exception) {
            return;
        }
        // A missing "t" becomes the empty string, which falls through to the empty default case.
        String type = msg.has("t") ? msg.get("t").getAsString() : "";
        switch (type) {
            case "hello" -> {
                String version = msg.has("v") ? msg.get("v").getAsString() : "?";
                // Map.put returns the previous value, so first is true only when the player had no
                // entry; a repeated hello refreshes the version and cape without logging again.
                boolean first = galtevikUsers.put(player.getUniqueId(), version) == null;
                // A missing cape field becomes "", which setCape treats as clearing any stored
                // cape.
                setCape(player, msg.has("cape") ? msg.get("cape").getAsString() : "");
                if (first) getLogger().info(player.getName() + " używa klienta GalteVik " + version);
                // The welcome is delayed by 10 ticks and skipped if the player has left by then;
                // otherwise the welcome goes out, the user list is rebroadcast and, on the first
                // hello only, the join event fires.
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (!player.isOnline()) return;
                    sendWelcome(player);
                    broadcastUsers();
                    // Zdarzenie dolaczenia raz na sesje - ponowne hello go nie wywoluje.
                    if (first) Bukkit.getPluginManager().callEvent(new GalteVikClientJoinEvent(player, version));
                }, 10L);
            }
            case "skin_set" -> {
                String nick = msg.has("nick") ? msg.get("nick").getAsString() : "";
                // Skin changes need a non-empty nick and galtevik.skin; the result text is
                // rendered from legacy section-sign colour codes into a chat component.
                if (!nick.isEmpty() && has(player, "galtevik.skin"))
                    skins.choose(player, nick, message -> player.sendMessage(
                            LegacyComponentSerializer.legacySection().deserialize(message)));
            }
            case "command" -> {
                // Only players who have sent hello may use this case, and only give or
                // minecraft:give commands up to 8192 characters are dispatched.
                if (!galtevikUsers.containsKey(player.getUniqueId())) return;
                String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
                boolean give = cmd.startsWith("give ") || cmd.startsWith("minecraft:give ");
                if (!give || cmd.length() > 8192) return;
                // The log keeps at most the first 120 characters: a 200-character command is
                // logged as its first 120 characters followed by an ellipsis.
                getLogger().info(player.getName() + " issued long command via GalteVik: /"
                        + (cmd.length() > 120 ? cmd.substring(0, 120) + "…" : cmd));
                // The command runs as the player, so the server's own permission checks for give
                // apply to them.
                Bukkit.dispatchCommand(player, cmd);
            }
            // Serwerowy panel LuckPermsa w nakładce modu.
            case "lp_groups", "lp_user", "lp_user_action", "lp_group", "lp_group_action", "lp_track" -> {
                // The player wrapper and the message type are passed on unchanged; the panel
                // decides what each lp_* type does.
                if (lpPanel != null) lpPanel.handle(LuckPermsPanel.of(this, player), type, msg);
            }
            // Both types go to extra, which tells them apart.
            case "extra_info", "extra" -> extra(player, type, msg);
            case "lag" -> {
                // The scan result is sent back as its own JSON message.
                if (has(player, "galtevik.admin.lag")) send(player, lagFinder.scan(player));
            }
            case "lag_tp" -> {
                if (has(player, "galtevik.admin.lag"))
                    reply(player, true, lagFinder.teleport(player, str(msg, "world"), num(msg, "cx"), num(msg, "cz")));
            }
            // Usuwa upuszczone itemy, kulki XP i strzaly w danym chunku.
            case "lag_clear" -> {
                if (!has(player, "galtevik.admin.lag")) return;
                // Clears the chunk first and then rescans, so the fresh scan sent last already
                // reflects the removal.
                int removed = lagFinder.clearItems(str(msg, "world"), num(msg, "cx"), num(msg, "cz"));
                getLogger().info("[Lag] " + player.getName() + " usunął " + removed + " itemów z chunka "
                        + num(msg, "cx") + ", " + num(msg, "cz"));
                reply(player, true, "Usunięto " + removed + " leżących itemów, kulek XP i strzał");
                send(player, lagFinder.scan(player, true));
            }
            case "co_block" -> {
                if (coreProtect == null || !has(player, "galtevik.admin.coreprotect")) return;
                // An empty or missing world falls back to the world the player is standing in.
                String world = str(msg, "world").isEmpty() ? player.getWorld().getName() : str(msg, "world");
                coreProtect.lookup(player, world, num(msg, "x"), num(msg, "y"), num(msg, "z"));
            }
            case "co_rollback" -> {
                if (coreProtect == null || !has(player, "galtevik.admin.coreprotect")) return;
                String targetName;
                try {
                    // The target must be a valid UUID string; a malformed one ends the case
                    // without a reply, while a null name from the hook gets the duration hint
                    // below.
                    targetName = CoreProtectHook.name(UUID.fromString(str(msg, "target")));
                } catch (IllegalArgumentException exception) {
                    return;
                }
                // parseDuration returns null for text it cannot read, which gets the same hint as
                // an unknown target.
                Duration duration = Moderation.parseDuration(str(msg, "time"));
                if (targetName == null || duration == null) {
                    reply(player, false, "Podaj czas, np. 1h albo 2d");
                    return;
                }
                // The radius is clamped to 0..500: 800 becomes 500 and -5 becomes 0, and a missing
                // value is 0.
                int radius = Math.max(0, Math.min(500, num(msg, "radius")));
                // Seconds are capped at Integer.MAX_VALUE before the int cast, so a very long
                // duration cannot wrap to a negative number.
                coreProtect.rollback(player, targetName, (int) Math.min(Integer.MAX_VALUE, duration.toSeconds()), radius);
            }
            // Akcja ze wspolnego GUI (galtevik-api).
            case "gui_action" -> ui.onAction(player, msg);
            case "gui_closed" -> ui.onClosed(player, msg);
            case "player_info" -> {
                // The target must be online: an unknown UUID gives no reply, and a malformed one
                // is caught and ignored.
                if (!has(player, "galtevik.admin.playerinfo") || !msg.has("uuid")) return;
                try {
                    Player target = Bukkit.getPlayer(UUID.fromString(msg.get("uuid").getAsString()));
                    if (target != null) send(player, playerInfo(player, target));
                } catch (IllegalArgumentException ignored) {
                }
            }
            case "regions" -> {
                // Region messages need WorldGuard enabled and the permission; otherwise nothing is
                // sent.
                if (worldGuard && has(player, "galtevik.admin.regions"))
                    send(player, WorldGuardHook.regions(player));
            }
            case "region_info" -> {
                if (worldGuard && has(player, "galtevik.admin.regions"))
                    send(player, WorldGuardHook.info(player, str(msg, "id")));
            }
            case "region_edit" -> {
                // The same refusal text is sent when WorldGuard is missing as when the permission
                // is missing.
                if (!worldGuard || !has(player, "galtevik.admin.regions.edit")) {
                    reply(player, false, "Brak uprawnienia galtevik.admin.regions.edit");
                    return;
                }
                try {
                    // edit returns a description of what changed, or null when nothing was done;
                    // only a non-null result is audited and reported.
                    String done = WorldGuardHook.edit(player, msg);
                    if (done != null) {
                        audit.record(player.getName(), "REGION", str(msg, "id"), done, "game");
                        reply(player, true, "Region " + done);
                    }
                } catch (IllegalArgumentException exception) {
                    // Errors from edit reach the player as their exception message, and the code
                    // still continues to resend the region info and list.
                    reply(player, false, exception.getMessage());
                }
                send(player, WorldGuardHook.info(player, str(msg, "id")));
                // Lista regionow mogla sie zmienic po edycji - odswiez ja rowniez.
                send(player, WorldGuardHook.regions(player));
            }
            case "reports" -> {
                if (has(player, "galtevik.admin.reports")) send(player, reports.list());
            }
            case "report_action" -> {
                // A missing id becomes -1; reports.action receives it unchanged together with the
                // action and an optional reply text.
                int id = msg.has("id") ? msg.get("id").getAsInt() : -1;
                Moderation.Result result = reports.action(player, id,
                        msg.has("action") ? msg.get("action").getAsString() : "",
                        msg.has("reply") ? msg.get("reply").getAsString() : null);
                JsonObject reply = new JsonObject();
                reply.addProperty("t", "action_result");
                reply.addProperty("ok", result.ok());
                reply.addProperty("message", result.message());
                // Each action_result carries the sender's vanish state alongside ok and message,
                // in the same shape reply builds.
                reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
                send(player, reply);
                // After any report action, every online client user holding galtevik.admin.reports
                // gets a fresh report list, including the sender when they hold it.
                for (UUID id2 : galtevikUsers.keySet()) {
                    Player staff = Bukkit.getPlayer(id2);
                    if (staff != null && has(staff, "galtevik.admin.reports")) send(staff, reports.list());
                }
            }
            case "players" -> {
                // The list is built per viewer, because the ip field depends on the viewer's
                // permission.
                if (has(player, "galtevik.admin.panel")) send(player, playerList(player));
            }
            // Both cases delegate without a permission check at this level.
            case "spectate_stop" -> spectate.stop(player);
            case "armorstand" -> armorStands.handle(player, msg);
            // Konsola serwera GalteVik: historia odpowiedzi komend, wysylanie komendy i
            // zaplanowany restart.
            case "console_history", "console_send", "console_restart" -> {
                // When the console is disabled, that message wins even for players without the
                // permission.
                if (!console.enabled() || !has(player, "galtevik.admin.console")) {
                    reply(player, false, console.enabled()
                            ? "Brak uprawnienia galtevik.admin.console"
                            : "Konsola GalteVik jest wyłączona (config.yml → console.enabled)");
                    return;
                }
                // result stays null for console_history, or when the expected field is missing, so
                // only history is sent back.
                ServerConsole.Result result = null;
                if (type.equals("console_send") && msg.has("cmd"))
                    result = console.run(player.getName(), msg.get("cmd").getAsString(), "game");
                if (type.equals("console_restart") && msg.has("minutes"))
                    result = console.restart(player.getName(), msg.get("minutes").getAsInt(), "game");
                if (result != null) reply(player, result.ok(), result.message());
                // History is requested after the given "after" value, or from 0 when it is absent.
                send(player, console.history(msg.has("after") ? msg.get("after").getAsLong() : 0));
            }
            // Waypoint and note messages are passed whole, with their type, to their services.
            case "waypoints", "waypoint_add", "waypoint_remove" -> waypoints.handle(player, type, msg);
            case "notes", "note_add", "note_remove" -> notes.handle(player, type, msg);
            case "duty" -> {
                // Duty state is tied to the reports permission; toggle happens only when the field
                // is present and true, and the current state is sent back either way.
                if (!has(player, "galtevik.admin.reports")) return;
                if (msg.has("toggle") && msg.get("toggle").getAsBoolean()) duty.toggle(player);
                sendDuty(player);
            }
            case "cape" -> {
                // Every cape change is rebroadcast to all client users, even when setCape cleared
                // the cape.
                setCape(player, msg.has("id") ? msg.get("id").getAsString() : "");
                broadcastUsers();
            }
            case "action" -> {
                String action = msg.has("action") ? msg.get("action").getAsString() : "";
                // A malformed target UUID is ignored and leaves targetId null.
                UUID targetId = null;
                try {
                    if (msg.has("target")) targetId = UUID.fromString(msg.get("target").getAsString());
                } catch (IllegalArgumentException ignored) {
                }
                // targetId is kept even when the player is offline, so perform gets both the
                // online Player, or null, and the UUID.
                Player target = targetId != null ? Bukkit.getPlayer(targetId) : null;
                String reason = msg.has("reason") ? msg.get("reason").getAsString() : "";
                // duration is null when the field is absent or JSON null; an empty reason string
                // is passed as "".
                String duration = msg.has("duration") && !msg.get("duration").isJsonNull()
                        ? msg.get("duration").getAsString() : null;
                Moderation.Result result = moderation.perform(player, action, target, targetId, reason, duration);
                JsonObject reply = new JsonObject();
                reply.addProperty("t", "action_result");
                reply.addProperty("ok", result.ok());
                reply.addProperty("message", result.message());
                reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
                send(player, reply);
                // The player list is refreshed after the action only if the sender is still online
                // and holds the panel permission.
                if (player.isOnline() && has(player, "galtevik.admin.panel")) send(player, playerList(player));
            }
            default -> {
            }
        }
    }

    /** Powiadomienie o nowym zgłoszeniu - tylko do osób z klientem. */
    void sendReportNotice(Player staff, JsonObject report, int open) {
        // Players without the client are skipped, as the notice only makes sense to a client.
        if (!galtevikUsers.containsKey(staff.getUniqueId())) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "report_new");
        msg.add("report", report);
        msg.addProperty("open", open);
        send(staff, msg);
    }

    /** Lista graczy online; IP tylko dla widza z uprawnieniem. */
    private JsonObject playerList(Player viewer) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "players");
        JsonArray list = new JsonArray();
        for (Player target : Bukkit.getOnlinePlayers()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", target.getUniqueId().toString());
            o.addProperty("name", target.getName());
            o.addProperty("ping", target.getPing());
            o.addProperty("world", target.getWorld().getName());
            o.addProperty("gamemode", target.getGameMode().name().toLowerCase(Locale.ROOT));
            o.addProperty("health", target.getHealth());
            o.addProperty("galtevik", galtevikUsers.getOrDefault(target.getUniqueId(), ""));
            o.addProperty("muted", moderation.isMuted(target.getUniqueId()));
            o.addProperty("warns", moderation.warnCount(target.getUniqueId()));
            o.addProperty("vanished", moderation.isVanished(target.getUniqueId()));
            o.addProperty("frozen", freeze.isFrozen(target.getUniqueId()));
            // PLAY_ONE_MINUTE is the statistic Bukkit uses for time played, counted in ticks.
            o.addProperty("playtimeTicks", target.getStatistic(Statistic.PLAY_ONE_MINUTE));
            // The rank is added only when rank returns a value, so players without a rank have no
            // "rank" key.
            JsonObject rank = rank(target);
            if (rank != null) o.add("rank", rank);
            // The IP is included only if the viewer has galtevik.admin.ip and the target has a
            // known address.
            if (has(viewer, "galtevik.admin.ip") && target.getAddress() != null) {
                o.addProperty("ip", target.getAddress().getAddress().getHostAddress());
            }
            list.add(o);
        }
        msg.add("players", list);
        return msg;
    }

    /**
     * Drops all per-player state for the leaving player; the user list is rebroadcast only if they
     * were a client user.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        sentPermissions.remove(id);
        // ui is dereferenced without a null check, unlike toast.
        ui.forget(id);
        capes.remove(id);
        if (galtevikUsers.remove(id) != null) broadcastUsers();
    }

    /**
     * Returns null for players who have not sent hello in this session.
     */
    @Nullable String galtevikVersion(UUID player) {
        return galtevikUsers.get(player);
    }

    /**
     * Returns an unmodifiable copy, so callers never see later joins or quits.
     */
    Set<UUID> galtevikPlayers() { return Set.copyOf(galtevikUsers.keySet()); }

    /**
     * Handles two message types. "extra" runs an action and then refreshes the target's info,
     * while "extra_info" only sends the info. Both need detected tools, galtevik.admin.panel and
     * an online target.
     */
    private void extra(Player admin, String type, JsonObject msg) {
        ServerTools tools = moderation.tools();
        if (tools == null || !has(admin, "galtevik.admin.panel")) return;
        Player target = null;
        // A missing, malformed or offline target leaves target null and ends the method silently.
        try { if (msg.has("target")) target = Bukkit.getPlayer(UUID.fromString(msg.get("target").getAsString())); }
        catch (IllegalArgumentException ignored) {}
        if (target == null) return;
        if (type.equals("extra")) {
            String action = msg.has("action") ? msg.get("action").getAsString() : "";
            Moderation.Result result = moderation.extra(admin, action, target,
                    msg.has("value") ? msg.get("value").getAsString() : "",
                    msg.has("time") ? msg.get("time").getAsString() : "");
            JsonObject reply = new JsonObject();
            reply.addProperty("t", "action_result");
            reply.addProperty("ok", result.ok());
            reply.addProperty("message", result.message());
            reply.addProperty("vanished", moderation.isVanished(admin.getUniqueId()));
            send(admin, reply);
            // The target is copied into an effectively final local so the delayed lambda can use
            // it.
            Player t = target;
            // The info is sent 5 ticks later so it reflects the action just performed, and only if
            // both players are still online.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (admin.isOnline() && t.isOnline()) send(admin, tools.info(t));
            }, 5L);
            return;
        }
        send(admin, tools.info(target));
    }

    /**
     * Returns "" for a missing or JSON null key, so callers can test isEmpty instead of null.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Returns 0 for a missing key or any value that cannot be read as an int, such as "abc".
     */
    private static int num(JsonObject o, String key) {
        try { return o.has(key) ? o.get(key).getAsInt() : 0; } catch (RuntimeException exception) { return 0; }
    }

    /** Odpowiedź action_result z wynikiem akcji. */
    void reply(Player player, boolean ok, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("t", "action_result");
        reply.addProperty("ok", ok);
        reply.addProperty("message", message);
        reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
        send(player, reply);
    }

    boolean coreProtectPresent() { return coreProtect != null; }

    /** Komunikat przez serwerowe GUI, o ile jest już gotowe. */
    void toast(Player player, String title, String text) {
        if (ui != null) ui.toast(player, title, text);
    }

    @Nullable Database database() { return database; }

    EconomyBridge economy() { return economy; }

    ServerFiles files() { return files; }

    /** Stan dyżuru + lista na dyżurze do kontrolki w pasku staffa. */
    void sendDuty(Player player) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "duty");
        msg.addProperty("on", duty.onDuty(player));
        JsonArray list = new JsonArray();
        duty.onDutyNames().forEach(list::add);
        msg.add("list", list);
        send(player, msg);
    }

    StaffStats stats() { return stats; }

    ServerHistory history() { return history; }

    Duty duty() { return duty; }

    Freeze freeze() { return freeze; }

    AuditLog audit() { return audit; }

    Scheduler scheduler() { return scheduler; }

    ServerConsole console() { return console; }

    StaffChat staffChat() { return staffChat; }

    Discord discord() { return discord; }

    Replay replay() { return replay; }

    Spectate spectate() { return spectate; }

    Reports reports() { return reports; }

    boolean isVanished(Player player) { return moderation.isVanished(player.getUniqueId()); }

    boolean luckPermsPresent() { return lpPanel != null; }

    /**
     * Serializes the JSON and encodes it as UTF-8 on CHANNEL, matching the decoding in
     * onPluginMessageReceived.
     */
    void send(Player player, JsonObject msg) {
        player.sendPluginMessage(this, CHANNEL, msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player locked by AdminConfirm fails every check here, OP included. Without LuckPerms, OP
     * status alone passes; with it, only the two permission nodes count.
     */
    boolean has(Player player, String permission) {
        if (adminConfirm != null && adminConfirm.locked(player.getUniqueId())) return false;
        // Each galtevik.* node is also accepted under a lumina.* alias. 9 is the length of
        // "galtevik.", so galtevik.admin.lag is also checked as lumina.admin.lag. Any other node
        // is simply checked twice under the same name.
        String old = permission.startsWith("galtevik.") ? "lumina." + permission.substring(9) : permission;
        if (luckPerms != null) return player.hasPermission(permission) || player.hasPermission(old);
        return player.isOp()
                || player.hasPermission(permission)
                || player.hasPermission(old);
    }

    /** {name,color} rangi gracza - z LuckPerms, a bez niego z uprawnień
     * galtevik.rank.* i, dla OP-ow, "OP". */
    @Nullable JsonObject rank(Player player) {
        if (luckPerms != null) return luckPerms.rank(player.getUniqueId());
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission();
            // Nodes set to false and nodes outside galtevik.rank. are skipped.
            if (!info.getValue() || !node.startsWith("galtevik.rank.")) continue;
            String rest = node.substring("galtevik.rank.".length());
            int dot = rest.lastIndexOf('.');
            // The first true galtevik.rank.* node the set yields wins. The text after the last dot
            // is the colour. Example: galtevik.rank.Senior_Mod.gold gives name "Senior Mod" and
            // colour Ranks.color("gold"). galtevik.rank.helper gives "helper" with no colour.
            String name = (dot > 0 ? rest.substring(0, dot) : rest).replace('_', ' ');
            String color = dot > 0 ? Ranks.color(rest.substring(dot + 1)) : null;
            return Ranks.json(name, color);
        }
        return player.isOp() ? Ranks.json("OP", "#FFAA00") : null;
    }

    /**
     * The serialized form of this object is the snapshot that refreshPermissions compares, so any
     * field added here also triggers a resend when it changes.
     */
    private JsonObject permissions(Player player) {
        JsonObject perms = new JsonObject();
        // The tps flag uses hasPermission directly, not has, so it ignores the lock and the alias;
        // sendStats checks the same way.
        perms.addProperty("tps", player.hasPermission("galtevik.tps"));
        perms.addProperty("playerinfo", has(player, "galtevik.admin.playerinfo"));
        perms.addProperty("ip", has(player, "galtevik.admin.ip"));
        perms.addProperty("xray", has(player, "galtevik.xray"));
        perms.addProperty("freecam", has(player, "galtevik.freecam"));
        perms.addProperty("staff", has(player, "galtevik.staff"));
        perms.addProperty("cape", has(player, "galtevik.cape"));
        perms.addProperty("waypoints", has(player, "galtevik.waypoints"));
        JsonObject rank = rank(player);
        if (rank != null) perms.add("rank", rank);
        // Moderation supplies its own nested permission object under "admin".
        perms.add("admin", moderation.permissions(player));
        // Both region flags are false without WorldGuard, whatever the player's permissions.
        perms.addProperty("regions", worldGuard && has(player, "galtevik.admin.regions"));
        perms.addProperty("regionsEdit", worldGuard && has(player, "galtevik.admin.regions.edit"));
        return perms;
    }

    /**
     * Builds the welcome from permissions, rank, moderation reasons and the optional tools name;
     * report count and duty state are added only for holders of galtevik.admin.reports.
     */
    private void sendWelcome(Player player) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "welcome");
        msg.addProperty("server", getName());
        msg.addProperty("v", getPluginMeta().getVersion());
        JsonObject perms = permissions(player);
        msg.add("perms", perms);
        JsonObject self = new JsonObject();
        JsonObject rank = rank(player);
        if (rank != null) self.add("rank", rank);
        msg.add("self", self);
        msg.add("reasons", moderation.reasons());
        if (moderation.tools() != null) msg.addProperty("tools", moderation.tools().name());
        msg.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
        if (has(player, "galtevik.admin.reports")) {
            msg.addProperty("reportsOpen", reports.openCount());
            msg.addProperty("duty", duty.onDuty(player));
        }
        // The snapshot is stored before sending, so the next refresh tick compares against exactly
        // what this welcome carried.
        sentPermissions.put(player.getUniqueId(), perms.toString());
        send(player, msg);
        // The waypoint list goes out right after the welcome, only to holders of
        // galtevik.waypoints.
        if (has(player, "galtevik.waypoints")) send(player, waypoints.list());
    }

    /** Ponownie wysyła powitanie graczowi z klientem i odświeża listę użytkowników. */
    void refreshPermissions(Player player) {
        if (galtevikUsers.containsKey(player.getUniqueId())) {
            sendWelcome(player);
            broadcastUsers();
        }
    }

    @Nullable NetworkLink network() { return network; }

    AdminConfirm adminConfirm() { return adminConfirm; }

    /** Co 5 sekund wykrywa zmianę uprawnień/rangi i odświeża powitanie u gracza
     * bez relogu. */
    private void refreshPermissions() {
        boolean staffChanged = false;
        for (UUID id : galtevikUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            // Players still in the map but no longer found online are skipped.
            if (player == null) continue;
            String perms = permissions(player).toString();
            String previous = sentPermissions.get(id);
            if (perms.equals(previous)) continue;
            // A player with no stored snapshot gets the welcome without causing a rebroadcast.
            staffChanged |= previous != null;
            sendWelcome(player);
        }
        if (staffChanged) broadcastUsers();
    }

    /** TPS (maks. 20) i średni czas tika co sekundę do paska staffa - tylko dla osób
     * z uprawnieniem galtevik.tps. */
    private void sendStats() {
        if (galtevikUsers.isEmpty()) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "stats");
        // Uses the first value of getTPS capped at 20, so 20.03 is sent as 20.0.
        msg.addProperty("tps", Math.min(20.0, Bukkit.getTPS()[0]));
        msg.addProperty("mspt", Bukkit.getAverageTickTime());
        for (UUID id : galtevikUsers.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.hasPermission("galtevik.tps")) send(p, msg);
        }
    }

    /**
     * Called on hello and on the cape message; the result is read only by broadcastUsers.
     */
    private void setCape(Player player, String id) {
        // The id must be 1–24 lowercase letters or underscores, and the player needs
        // galtevik.cape. Otherwise any stored cape is cleared. "red_cape" is kept; "Red" or ""
        // clears it.
        if (id.matches("[a-z_]{1,24}") && has(player, "galtevik.cape")) capes.put(player.getUniqueId(), id);
        else capes.remove(player.getUniqueId());
    }

    /** Lista graczy z klientem GalteVik do wszystkich z klientem: capki i role. */
    private void broadcastUsers() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "users");
        JsonArray users = new JsonArray();
        for (UUID id : galtevikUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            JsonObject user = new JsonObject();
            user.addProperty("uuid", id.toString());
            user.addProperty("staff", has(player, "galtevik.staff"));
            String cape = capes.get(id);
            if (cape != null) user.addProperty("cape", cape);
            JsonObject rank = rank(player);
            if (rank != null) user.add("rank", rank);
            users.add(user);
        }
        msg.add("users", users);
        for (UUID id : galtevikUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) send(player, msg);
        }
    }

    /**
     * Like a playerList entry but with first-played time and, with LuckPerms, extra fields filled
     * in by the hook; the rank goes under "display" here instead of "rank".
     */
    private JsonObject playerInfo(Player viewer, Player target) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "player_info");
        msg.addProperty("uuid", target.getUniqueId().toString());
        msg.addProperty("name", target.getName());
        msg.addProperty("world", target.getWorld().getName());
        msg.addProperty("galtevik", galtevikUsers.getOrDefault(target.getUniqueId(), ""));
        msg.addProperty("firstPlayed", target.getFirstPlayed());
        msg.addProperty("playtimeTicks", target.getStatistic(Statistic.PLAY_ONE_MINUTE));
        if (luckPerms != null) luckPerms.fill(target.getUniqueId(), msg);
        JsonObject rank = rank(target);
        if (rank != null) msg.add("display", rank);
        // The IP is included under the same rule as in playerList: viewer permission plus a known
        // address.
        if (has(viewer, "galtevik.admin.ip") && target.getAddress() != null) {
            msg.addProperty("ip", target.getAddress().getAddress().getHostAddress());
        }
        return msg;
    }

    ListingVerify listingVerify() { return listingVerify; }

    /** Potwierdzenie z GalteVik Network, że gracz jest zapisany jako administracja serwera. */
    void discordConfirmed(String uuid, boolean linked) {
        Player p;
        try {
            p = getServer().getPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (p == null) return;
        p.sendMessage(Component.text(
                "Gotowe: jesteś zapisany jako administracja tego serwera w GalteVik Network.", NamedTextColor.GREEN));
        p.sendMessage(Component.text(linked
                ? "Twoje konto ma połączony Discord - ranga Serwer GalteVik pojawi się na Discordzie GalteVik w ciągu minuty."
                : "Połącz jeszcze konto z Discordem: na Discordzie GalteVik wpisz /połącz (albo w launcherze: Profil → Połącz z Discordem).",
                NamedTextColor.GRAY));
    }

    /**
     * Subcommands are matched case-insensitively in order: kod/code, discord, restart, demo;
     * anything else, including no arguments, prints the status.
     */
    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, String @NonNull [] args) {
        if (args.length > 0 && (args[0].equalsIgnoreCase("kod") || args[0].equalsIgnoreCase("code"))) {
            // The permission check applies only to players; the console always gets the code.
            if (sender instanceof Player p) {
                if (!has(p, "galtevik.admin.luckperms") && !has(p, "galtevik.admin.map")) {
                    sender.sendMessage(Component.text("Brak uprawnienia galtevik.admin.luckperms / galtevik.admin.map", NamedTextColor.RED));
                    return true;
                }
            }
            if (network == null) {
                sender.sendMessage(Component.text("Panel w launcherze wymaga network.enabled: true w config.yml", NamedTextColor.RED));
                return true;
            }
            // The code text can be clicked to copy it to the clipboard, with a hover hint.
            sender.sendMessage(Component.text("Kod serwera do launchera GalteVik (Admin → Panel LuckPerms / Mapa): ", NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text(network.code(), NamedTextColor.WHITE)
                            .clickEvent(ClickEvent.copyToClipboard(network.code()))
                            .hoverEvent(HoverEvent.showText(Component.text("Kliknij, aby skopiować")))));
            sender.sendMessage(Component.text("Połączenie z GalteVik Network: " + (network.connected() ? "tak" : "nie"),
                    network.connected() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("discord")) {
            // discord must be run by a player in game, because their own UUID and name are sent.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(Component.text("Wpisz to w grze, na swoim koncie.", NamedTextColor.RED));
                return true;
            }
            // OP passes here on its own even when LuckPerms is present, unlike has.
            if (!p.isOp() && !has(p, "galtevik.admin.panel")) {
                sender.sendMessage(Component.text("Brak uprawnienia galtevik.admin.panel - to dla administracji serwera", NamedTextColor.RED));
                return true;
            }
            if (network == null || !network.connected()) {
                sender.sendMessage(Component.text(
                        "Serwer nie jest połączony ze GalteVik Network (network.enabled: true w config.yml)", NamedTextColor.RED));
                return true;
            }
            // Sends a server_admin request with the player's identity and the server's online
            // mode; the confirmation arrives later through discordConfirmed.
            JsonObject msg = new JsonObject();
            msg.addProperty("t", "server_admin");
            msg.addProperty("uuid", p.getUniqueId().toString());
            msg.addProperty("name", p.getName());
            msg.addProperty("online", getServer().getOnlineMode());
            network.sendServer(msg);
            sender.sendMessage(Component.text("Wysyłam do GalteVik Network...", NamedTextColor.GRAY));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("restart")) {
            // Only players are checked; the console may always schedule or cancel restarts.
            if (sender instanceof Player p && !has(p, "galtevik.admin.restart")) {
                sender.sendMessage(Component.text("Brak uprawnienia galtevik.admin.restart", NamedTextColor.RED));
                return true;
            }
            if (args.length < 2) {
                // With no second argument this only shows the next restart, time truncated to
                // whole seconds, or says none is planned.
                LocalDateTime next = scheduler.nextRestart();
                sender.sendMessage(Component.text(next == null
                        ? "Brak zaplanowanego restartu. Użycie: /galtevik restart <minuty|anuluj>"
                        : "Następny restart: " + next.toLocalDate() + " " + next.toLocalTime().withNano(0)
                                + ". Użycie: /galtevik restart <minuty|anuluj>", NamedTextColor.LIGHT_PURPLE));
                return true;
            }
            if (args[1].equalsIgnoreCase("anuluj") || args[1].equalsIgnoreCase("cancel")) {
                // Cancelling passes 0 to scheduleRestart; the message says fixed restart times
                // from the config stay in place.
                scheduler.scheduleRestart(0);
                sender.sendMessage(Component.text("Anulowano ręczny restart (stałe godziny z config.yml zostają)", NamedTextColor.GREEN));
                return true;
            }
            try {
                // Values below 1 become 1: "0" or "-3" both schedule a restart in one minute, and
                // non-numbers get the usage hint.
                int minutes = Math.max(1, Integer.parseInt(args[1]));
                scheduler.scheduleRestart(minutes);
                sender.sendMessage(Component.text("Restart serwera za " + minutes + " min - gracze zobaczą odliczanie", NamedTextColor.GREEN));
            } catch (NumberFormatException exception) {
                sender.sendMessage(Component.text("Podaj liczbę minut, np. /galtevik restart 5", NamedTextColor.RED));
            }
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("demo")) {
            // ApiDemo needs a player and the ui service, so the console gets a refusal.
            if (sender instanceof Player player) ApiDemo.run(this, ui, player);
            else sender.sendMessage(Component.text("Tylko dla graczy.", NamedTextColor.RED));
            return true;
        }
        // The status lists the version, the client user count, the listing status when there is
        // one, the economy provider, and each online client user with their version, staff in
        // gold.
        sender.sendMessage(Component.text("GalteVik " + getPluginMeta().getVersion()
                + " - gracze z klientem: " + galtevikUsers.size(), NamedTextColor.LIGHT_PURPLE));
        if (listingVerify.status() != null) sender.sendMessage(Component.text("Publiczna lista: " + listingVerify.status(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Ekonomia (Vault, dla API GalteVik): "
                + (economy.available() ? economy.providerName() : "brak"), NamedTextColor.GRAY));
        galtevikUsers.forEach((id, version) -> {
            Player player = Bukkit.getPlayer(id);
            if (player == null) return;
            boolean staff = has(player, "galtevik.staff");
            sender.sendMessage(Component.text(" • " + player.getName() + " (" + version + ")"
                    + (staff ? " [admin]" : ""), staff ? NamedTextColor.GOLD : NamedTextColor.GRAY));
        });
        return true;
    }
}
