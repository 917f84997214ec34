/*
 * Handles player reports end to end. The command builds a Report, stores it in the id-keyed map,
 * persists it and then alerts on-duty staff and the discord hook. The launcher methods (list,
 * toJson, newestOpen) read that same map, and the in-game action and launcher remoteAction paths
 * change it and persist each change. Storage is the database when plugin.database() is non-null;
 * otherwise the whole reports.yml is rewritten on every change. Status moves among "open",
 * "claimed" and "closed". Closing stores a cleaned reply that reaches the reporter at once or on
 * their next join.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Zgłoszenia graczy: komenda, lista dla launchera, obsługa z launchera i w grze.
 * Plik reports.yml albo baza danych.
 */
final class Reports implements TabExecutor {

    /**
     * Mutable report entry shared by the map, the YAML file and the database. replySent records
     * whether the closing notice has reached the reporter.
     */
    static final class Report {
        int id;
        UUID reporter, target;
        String reporterName, targetName, reason, world;
        double x, y, z;
        long createdAt;
        String status = "open", handler;
        String reply;
        boolean replySent;
    }

    private final GalteVikPlugin plugin;
    private final File file;
    /**
     * Concurrent map because the database reload runs on an async scheduler thread while commands
     * and actions run elsewhere.
     */
    private final Map<Integer, Report> reports = new ConcurrentHashMap<>();
    /**
     * Last report time per reporter UUID in milliseconds. It is held only in memory, so a server
     * restart clears every cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private int nextId = 1;

    Reports(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "reports.yml");
        // Loading happens in the constructor, so plugin.database() must already return its final
        // value when this object is created.
        load();
    }

    /** Najnowsze otwarte zgłoszenie. */
    @Nullable JsonObject newestOpen() {
        // Only "open" counts here, so claimed reports are skipped. The result is null when no
        // report is open.
        return reports.values().stream()
                .filter(r -> r.status.equals("open"))
                .max(Comparator.comparingLong(r -> r.createdAt))
                .map(this::toJson).orElse(null);
    }

    int openCount() {
        // Unlike newestOpen, this counts claimed reports as well, because it only excludes
        // "closed".
        return (int) reports.values().stream().filter(r -> !r.status.equals("closed")).count();
    }

    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command cmd, @NonNull String label,
                             String @NonNull [] args) {
        Player p = sender instanceof Player pl ? pl : null;
        // Console senders get a fixed UUID so the cooldown map and self-report check still have a
        // key.
        UUID reporter = p != null ? p.getUniqueId() : new UUID(0, 0);

        if (args.length < 2) {
            sender.sendMessage(Component.text("Użycie: /" + label + " <gracz> <powód>", NamedTextColor.RED));
            return true;
        }
        // The config value is in seconds and is turned into milliseconds; the default of 60 gives
        // 60000.
        long cooldown = plugin.getConfig().getLong("report-cooldown-seconds", 60) * 1000L;
        long last = cooldowns.getOrDefault(reporter, 0L);
        // The cooldown is checked only for players, so console reports are never throttled.
        if (p != null && System.currentTimeMillis() - last < cooldown) {
            sender.sendMessage(Component.text("Odczekaj chwilę przed kolejnym zgłoszeniem.", NamedTextColor.RED));
            return true;
        }
        // An exact online name is tried first, then the offline cache. A name never seen by the
        // server yields null and is rejected below.
        OfflinePlayer target = Bukkit.getPlayerExact(args[0]);
        if (target == null) target = Bukkit.getOfflinePlayerIfCached(args[0]);
        if (target == null || target.getName() == null) {
            sender.sendMessage(Component.text("Nie znaleziono gracza " + args[0], NamedTextColor.RED));
            return true;
        }
        if (target.getUniqueId().equals(reporter)) {
            sender.sendMessage(Component.text("Nie możesz zgłosić samego siebie.", NamedTextColor.RED));
            return true;
        }

        // Every argument after the target becomes the reason; for example, "Steve x ray" gives the
        // reason "x ray".
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        Report r = new Report();
        r.id = nextId();
        r.reporter = reporter;
        r.reporterName = p != null ? p.getName() : "Konsola";
        r.target = target.getUniqueId();
        r.targetName = target.getName();
        r.reason = reason;
        // Location priority is the target's live position if online, else the reporter's position,
        // else the spawn of the first loaded world for a console report on an offline target.
        Location loc = target instanceof Player tp ? tp.getLocation()
                : (p != null ? p.getLocation() : Bukkit.getWorlds().getFirst().getSpawnLocation());
        r.world = loc.getWorld().getName();
        r.x = loc.getX();
        r.y = loc.getY();
        r.z = loc.getZ();
        r.createdAt = System.currentTimeMillis();

        reports.put(r.id, r);
        // A timestamp is stored for console reports too, but it is never checked because of the
        // player test above.
        cooldowns.put(reporter, System.currentTimeMillis());
        persist(r);

        sender.sendMessage(Component.text("Dziękujemy! Zgłoszenie #" + r.id + " trafiło do administracji.",
                NamedTextColor.GREEN));
        notifyStaff(r);
        // The cast truncates toward zero, so x = -3.7 is sent here as -3, while toJson floors it
        // to -4.
        plugin.discord().report(r.id, r.reporterName, r.targetName, r.reason,
                r.world + " " + (int) r.x + " " + (int) r.y + " " + (int) r.z);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NonNull CommandSender sender, @NonNull Command cmd, @NonNull String alias,
                                      String @NonNull [] args) {
        // Completion applies only to the first argument and matches online names by
        // case-insensitive prefix.
        if (args.length != 1) return List.of();
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase())).toList();
    }

    private void notifyStaff(Report r) {
        Component msg = Component.text("[Zgłoszenie #" + r.id + "] ", NamedTextColor.GOLD)
                .append(Component.text(r.reporterName + " → " + r.targetName + ": ", NamedTextColor.YELLOW))
                .append(Component.text(r.reason, NamedTextColor.WHITE))
                .append(Component.text("  [TP]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/tp " + r.targetName))
                        .hoverEvent(HoverEvent.showText(Component.text("Teleport do " + r.targetName))));
        // Each on-duty player gets the chat line plus a structured notice, and openCount is
        // recomputed for every recipient.
        for (Player s : Bukkit.getOnlinePlayers()) {
            if (!plugin.duty().onDuty(s)) continue;
            s.sendMessage(msg);
            plugin.sendReportNotice(s, toJson(r), openCount());
        }
    }

    /* --------------------------- Do launchera -------------------------- */

    JsonObject list() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "reports");
        JsonArray arr = new JsonArray();
        List<Report> sorted = new ArrayList<>(reports.values());
        // false sorts before true, so open and claimed reports come first. Negating createdAt then
        // orders each group newest first.
        sorted.sort(Comparator.<Report, Boolean>comparing(r -> r.status.equals("closed"))
                .thenComparing(r -> -r.createdAt));
        int closed = 0;
        for (Report r : sorted) {
            // The counter rises only for closed reports because && short-circuits. With 45 closed
            // reports, only the 30 newest are sent.
            if (r.status.equals("closed") && ++closed > 30) continue;
            arr.add(toJson(r));
        }
        msg.add("reports", arr);
        msg.addProperty("open", openCount());
        return msg;
    }

    JsonObject toJson(Report r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("reporter", r.reporterName);
        o.addProperty("target", r.targetName);
        o.addProperty("targetUuid", r.target.toString());
        // Online status is read at serialization time, so it reflects the moment the JSON is
        // built, not when the report was made.
        o.addProperty("targetOnline", Bukkit.getPlayer(r.target) != null);
        o.addProperty("reason", r.reason);
        o.addProperty("world", r.world);
        o.addProperty("x", (int) Math.floor(r.x));
        o.addProperty("y", (int) Math.floor(r.y));
        o.addProperty("z", (int) Math.floor(r.z));
        o.addProperty("createdAt", r.createdAt);
        o.addProperty("status", r.status);
        if (r.handler != null) o.addProperty("handler", r.handler);
        if (r.reply != null) o.addProperty("reply", r.reply);
        // Counts every non-closed report on the same target, including r itself when r is not
        // closed.
        o.addProperty("sameTarget", reports.values().stream()
                .filter(x -> x.target.equals(r.target) && !x.status.equals("closed")).count());
        return o;
    }

    /** Ustawia odpowiedź dla zgłaszającego i próbuje ją dostarczyć. */
    private void closeWith(Report r, @Nullable String reply) {
        // Control characters and § are stripped before trimming. For example, " ok§\n " becomes
        // "ok". An empty result stores no reply, and longer text is cut to 200 characters.
        String clean = reply == null ? "" : reply.replaceAll("[\\p{Cntrl}§]", "").trim();
        r.reply = clean.isEmpty() ? null : (clean.length() > 200 ? clean.substring(0, 200) : clean);
        // Resetting the flag means a report that is reopened and closed again notifies the
        // reporter again.
        r.replySent = false;
        deliver(r);
    }

    /** Dostarcza odpowiedź zgłaszającemu; jeśli offline - po dołączeniu. */
    private void deliver(Report r) {
        Player reporter = Bukkit.getPlayer(r.reporter);
        // When the reporter is offline, replySent stays false, so onJoin retries later.
        if (reporter == null || r.replySent) return;
        reporter.sendMessage(Component.text("Twoje zgłoszenie #" + r.id + " na " + r.targetName
                + " zostało rozpatrzone. Dziękujemy!", NamedTextColor.GREEN));
        if (r.reply != null)
            reporter.sendMessage(Component.text("Odpowiedź administracji: ", NamedTextColor.GRAY)
                    .append(Component.text(r.reply, NamedTextColor.WHITE)));
        r.replySent = true;
        // Persisting here saves the sent flag, so a reload or restart does not deliver the same
        // notice twice.
        persist(r);
    }

    /** Wołane przy dołączeniu gracza - dostarcza zaległą odpowiedź. */
    void onJoin(Player p) {
        // Scans every report on each join; only closed reports with an undelivered notice for this
        // player are sent.
        for (Report r : reports.values())
            if (r.reporter.equals(p.getUniqueId()) && r.status.equals("closed") && !r.replySent)
                deliver(r);
    }

    Moderation.Result remoteAction(String staff, int id, String action) {
        return remoteAction(staff, id, action, null);
    }

    Moderation.Result remoteAction(String staff, int id, String action, @Nullable String reply) {
        Report r = reports.get(id);
        if (r == null) return new Moderation.Result(false, "Nie ma zgłoszenia #" + id);
        // Only status actions are accepted from the launcher. Teleport actions need an in-game
        // player and fall to the default branch.
        switch (action) {
            case "claim" -> { r.status = "claimed"; r.handler = staff; }
            case "close" -> { r.status = "closed"; r.handler = staff; closeWith(r, reply); }
            case "reopen" -> { r.status = "open"; r.handler = null; }
            default -> { return new Moderation.Result(false, "Ta akcja działa tylko w grze"); }
        }
        persist(r);
        plugin.getLogger().info("Zgłoszenie #" + id + ": " + action + " (" + staff + ", launcher)");
        // Audit and log run only after a known action has changed and persisted the report.
        plugin.audit().record(staff, "REPORT_" + action.toUpperCase(java.util.Locale.ROOT),
                "#" + id + " " + r.targetName, r.reason, "launcher");
        return new Moderation.Result(true, switch (action) {
            case "claim" -> "Przejęto zgłoszenie #" + id;
            case "close" -> "Zamknięto zgłoszenie #" + id;
            default -> "Ponownie otwarto #" + id;
        });
    }

    Moderation.Result action(Player admin, int id, String action) {
        return action(admin, id, action, null);
    }

    Moderation.Result action(Player admin, int id, String action, @Nullable String reply) {
        // The permission is checked before the lookup, so an unknown id is not revealed to players
        // without access.
        if (!plugin.has(admin, "galtevik.admin.reports"))
            return new Moderation.Result(false, "Brak uprawnienia galtevik.admin.reports");
        Report r = reports.get(id);
        if (r == null) return new Moderation.Result(false, "Nie ma zgłoszenia #" + id);
        // The audit entry is written before the switch, for every action name that reaches here,
        // including teleports and unmatched names.
        plugin.audit().record(admin.getName(), "REPORT_" + action.toUpperCase(java.util.Locale.ROOT),
                "#" + id + " " + r.targetName, r.reason, "game");
        switch (action) {
            case "claim" -> {
                r.status = "claimed";
                r.handler = admin.getName();
                persist(r);
                return new Moderation.Result(true, "Przejęto zgłoszenie #" + id);
            }
            case "close" -> {
                r.status = "closed";
                r.handler = admin.getName();
                closeWith(r, reply);
                persist(r);
                return new Moderation.Result(true, "Zamknięto zgłoszenie #" + id);
            }
            case "reopen" -> {
                r.status = "open";
                r.handler = null;
                persist(r);
                return new Moderation.Result(true, "Ponownie otwarto #" + id);
            }
            // Teleport actions leave status and handler unchanged and so do not persist anything.
            case "tp_place" -> {
                World w = Bukkit.getWorld(r.world);
                if (w == null) return new Moderation.Result(false, "Świat " + r.world + " nie istnieje");
                admin.teleport(new Location(w, r.x, r.y, r.z));
                return new Moderation.Result(true, "Teleport na miejsce zgłoszenia #" + id);
            }
            case "tp_target" -> {
                Player t = Bukkit.getPlayer(r.target);
                if (t == null) return new Moderation.Result(false, r.targetName + " jest offline");
                admin.teleport(t);
                return new Moderation.Result(true, "Teleport do " + r.targetName);
            }
            default -> { return new Moderation.Result(false, "Nieznana akcja"); }
        }
    }

    /* ------------------------------ Dysk ------------------------------- */

    /** Numer zgłoszenia; przy włączonej bazie uwzględnia numer podany przez bazę. */
    private int nextId() {
        // With a database, the id is the larger of the local counter and the database's value. If
        // that query fails, the local counter is used alone.
        Database db = plugin.database();
        if (db != null) {
            try { nextId = Math.max(nextId, db.nextReportId()); }
            catch (SQLException e) { plugin.getLogger().warning("Baza danych: numer zgłoszenia - " + e.getMessage()); }
        }
        return nextId++;
    }

    /**
     * Without a database, the whole file is rewritten; with one, only this report is saved.
     */
    private void persist(Report r) {
        Database db = plugin.database();
        if (db == null) save();
        else db.saveReport(r);
    }

    private void load() {
        Database db = plugin.database();
        if (db != null) {
            try {
                // One-time migration, guarded by a meta key: file entries are copied into the
                // database and the map is cleared so the reload below fills it from the database
                // alone.
                if (db.meta("migrated_reports") == null) {
                    loadFile();
                    reports.values().forEach(db::saveReport);
                    db.setMeta("migrated_reports", String.valueOf(System.currentTimeMillis()));
                    if (!reports.isEmpty())
                        plugin.getLogger().info("Baza danych: przeniesiono " + reports.size()
                                + " zgłoszeń z reports.yml");
                    reports.clear();
                }
                reload(db);
                // Re-reads the database every 30 seconds, first after 30 seconds, so changes made
                // elsewhere in the database reach this map.
                Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> {
                    try { reload(db); }
                    catch (SQLException e) { plugin.getLogger().warning("Baza danych: zgłoszenia - " + e.getMessage()); }
                }, 30, 30, java.util.concurrent.TimeUnit.SECONDS);
                return;
            } catch (SQLException e) {
                plugin.getLogger().warning("Baza danych: zgłoszenia - " + e.getMessage()
                        + " (czytam z reports.yml)");
            }
        }
        loadFile();
    }

    /** Zastępuje cache świeżymi danymi z bazy; wpisy usunięte z bazy znikają. */
    private void reload(Database db) throws SQLException {
        // Replaces entries with the database's objects and raises nextId above the highest id.
        // retainAll then drops ids the database no longer has.
        java.util.List<Report> fresh = db.reports();
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (Report r : fresh) {
            reports.put(r.id, r);
            ids.add(r.id);
            nextId = Math.max(nextId, r.id + 1);
        }
        reports.keySet().retainAll(ids);
    }

    private void loadFile() {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        nextId = y.getInt("next-id", 1);
        ConfigurationSection section = y.getConfigurationSection("reports");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) continue;
            Report r = new Report();
            // Section keys are the report ids; a non-numeric key or missing UUID throws and stops
            // loading.
            r.id = Integer.parseInt(key);
            r.reporter = UUID.fromString(s.getString("reporter"));
            r.reporterName = s.getString("reporter-name", "?");
            r.target = UUID.fromString(s.getString("target"));
            r.targetName = s.getString("target-name", "?");
            r.reason = s.getString("reason", "");
            r.world = s.getString("world", "world");
            r.x = s.getDouble("x");
            r.y = s.getDouble("y");
            r.z = s.getDouble("z");
            r.createdAt = s.getLong("created-at");
            r.status = s.getString("status", "open");
            r.handler = s.getString("handler");
            r.reply = s.getString("reply");
            // Entries without the flag count as already delivered, so they are never re-sent on
            // join.
            r.replySent = s.getBoolean("reply-sent", true);
            reports.put(r.id, r);
        }
    }

    /**
     * Rebuilds the file from the current map each time; synchronized so two saves cannot
     * interleave their writes.
     */
    private synchronized void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("next-id", nextId);
        for (Report r : reports.values()) {
            String k = "reports." + r.id + ".";
            y.set(k + "reporter", r.reporter.toString());
            y.set(k + "reporter-name", r.reporterName);
            y.set(k + "target", r.target.toString());
            y.set(k + "target-name", r.targetName);
            y.set(k + "reason", r.reason);
            y.set(k + "world", r.world);
            y.set(k + "x", r.x);
            y.set(k + "y", r.y);
            y.set(k + "z", r.z);
            y.set(k + "created-at", r.createdAt);
            y.set(k + "status", r.status);
            y.set(k + "handler", r.handler);
            y.set(k + "reply", r.reply);
            y.set(k + "reply-sent", r.replySent);
        }
        try {
            plugin.getDataFolder().mkdirs();
            y.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać reports.yml: " + e.getMessage());
        }
    }
}
