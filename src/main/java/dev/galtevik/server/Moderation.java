/*
 * Carries out staff punishments and panel actions on a Paper server, and keeps local mute and
 * warning state. perform() checks the admin's permission and may replace the duration with an
 * escalation step counted from the audit. It then hands kick, ban, mute, unmute and warn to a ban
 * plug-in if one is set, else to the server tools, else applies them itself. Local mutes and
 * warnings live in two concurrent maps: they are loaded at construction, written through to the
 * database or YAML files on each change, and refreshed per player on join. Listeners block chat
 * from muted players, hide vanished staff from joiners and refuse banned profiles with a custom
 * ban screen, and most actions pass through log().
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/**
 * Punishment engine: kick, ban, mute (with persistent timed mutes), warnings,
 * vanish and /invsee. Every staff action is logged, mirrored to Discord,
 * recorded in the audit and appended to {@code punishments.log}.
 */
final class Moderation implements Listener {

    /**
     * Outcome of an action: ok tells success and message is the text returned to the admin,
     * including why a failure happened.
     */
    record Result(boolean ok, String message) {}

    private final GalteVikPlugin plugin;
    // target -> {untilMillis, reason}; Long.MAX_VALUE = permanent.
    private final Map<UUID, Object[]> mutes = new ConcurrentHashMap<>();
    /**
     * Warning count per player. A missing key means zero: warnCount() and persistWarns() read it
     * with a default of 0, and onJoin removes the key when the database reports no warnings.
     */
    private final Map<UUID, Integer> warns = new ConcurrentHashMap<>();
    /**
     * UUIDs of staff currently in vanish, toggled by the vanish action and read by
     * applyVisibility() and the join handler.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    // Essentials/CMI integration, if present.
    private @Nullable ServerTools tools;
    // A dedicated ban/mute plugin, if one runs.
    private @Nullable BanPlugin bans;

    /**
     * Used when plugin.database() returns null: save() rewrites mutes.yml and warns.yml whole,
     * while log() only ever appends to punishments.log.
     */
    private final File mutesFile, warnsFile, logFile;

    /**
     * Resolves the three files in the plugin data folder and loads state at once, so
     * plugin.database() must already answer when this object is built.
     */
    Moderation(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.mutesFile = new File(plugin.getDataFolder(), "mutes.yml");
        this.warnsFile = new File(plugin.getDataFolder(), "warns.yml");
        this.logFile = new File(plugin.getDataFolder(), "punishments.log");
        load();
    }

    /** Server integration tools when Essentials/CMI is detected. */
    void setTools(@Nullable ServerTools tools) { this.tools = tools; }
    @Nullable ServerTools tools() { return tools; }
    /** A dedicated ban/mute plugin, if one runs. */
    void setBans(@Nullable BanPlugin bans) { this.bans = bans; }
    @Nullable BanPlugin bans() { return bans; }

    /**
     * Any value other than "galtevik" (case-insensitive), including the default "auto", allows
     * delegation.
     */
    private boolean auto() {
        // Reads integrations.punishments from the current config on every call, so the routing is
        // decided afresh for each action.
        return !"galtevik".equalsIgnoreCase(plugin.getConfig().getString("integrations.punishments", "auto"));
    }

    /** Punishments go to a dedicated ban plugin. */
    private boolean delegateBans() { return bans != null && auto(); }
    /** Punishments go to Essentials/CMI when no ban plugin runs (see perform()). */
    private boolean delegate() { return tools != null && bans == null && auto(); }

    /**
     * The administrator's actual powers. The panel builds its menu from
     * this: an action missing here means simply no button.
     */
    JsonObject permissions(Player p) {
        // Each listed action becomes a boolean key named after itself, true when the admin holds
        // galtevik.admin.<action>. For example, a staff member with only galtevik.admin.kick gets
        // kick=true and every other action false.
        JsonObject o = new JsonObject();
        for (String action : new String[] { "panel", "kick", "ban", "mute", "warn", "vanish", "invsee", "tp",
                "spectate", "replay", "reports", "notes", "freeze" })
            o.addProperty(action, plugin.has(p, "galtevik.admin." + action));
        // LuckPerms presence gates both rank-related keys, so without it they are false even for
        // holders of the permission.
        boolean lp = plugin.luckPermsPresent();
        o.addProperty("luckperms", lp && plugin.has(p, "galtevik.admin.luckperms"));
        // Separate from `luckperms`: ranks may be granted on their own.
        o.addProperty("ranks", lp && (plugin.has(p, "galtevik.admin.ranks") || plugin.has(p, "galtevik.admin.luckperms")));
        o.addProperty("lag", plugin.has(p, "galtevik.admin.lag"));
        o.addProperty("signs", plugin.has(p, "galtevik.signs.color"));
        o.addProperty("books", plugin.has(p, "galtevik.books.color"));
        o.addProperty("armorstand", plugin.has(p, "galtevik.armorstand"));
        o.addProperty("special_items", plugin.has(p, "galtevik.items.special"));
        // consoleOff: the permission is there, but the console is disabled.
        o.addProperty("console", plugin.console().enabled() && plugin.has(p, "galtevik.admin.console"));
        o.addProperty("consoleOff", !plugin.console().enabled() && plugin.has(p, "galtevik.admin.console"));
        // CoreProtect works like LuckPerms here: if the plug-in is absent the key is false
        // whatever the permission.
        o.addProperty("coreprotect", plugin.coreProtectPresent() && plugin.has(p, "galtevik.admin.coreprotect"));
        // Essentials/CMI toolset - only when Essentials/CMI is present.
        for (String extra : new String[] { "extras", "jail", "economy", "homes" })
            o.addProperty(extra, tools != null && plugin.has(p, "galtevik.admin." + extra));
        return o;
    }

    /** Escalation steps for a reason, or null when not graduated. */
    private java.util.@Nullable List<?> steps(String reason) {
        // Walks the reasons list in config order and returns the first entry whose label equals
        // the reason exactly (case-sensitive) and whose steps value is a non-empty list. Entries
        // with the right label but empty or non-list steps are skipped.
        for (var r : plugin.getConfig().getMapList("reasons"))
            if (reason.equals(String.valueOf(r.get("label"))) && r.get("steps") instanceof java.util.List<?> steps && !steps.isEmpty())
                return steps;
        return null;
    }

    /** The configured punishment reasons, for the panel's pickers. */
    JsonArray reasons() {
        // Each config entry becomes an object with label and type, plus duration only when set,
        // and steps joined into one display string. For example, steps [1h, 1d, perm] become "1h →
        // 1d → perm".
        JsonArray arr = new JsonArray();
        for (var r : plugin.getConfig().getMapList("reasons")) {
            JsonObject o = new JsonObject();
            o.addProperty("label", String.valueOf(r.get("label")));
            o.addProperty("type", String.valueOf(r.get("type")));
            if (r.get("duration") != null) o.addProperty("duration", String.valueOf(r.get("duration")));
            if (r.get("steps") instanceof java.util.List<?> steps && !steps.isEmpty())
                o.addProperty("steps", String.join(" → ", steps.stream().map(String::valueOf).toList()));
            arr.add(o);
        }
        return arr;
    }

    /**
     * Reflects only the local vanish set toggled through perform().
     */
    boolean isVanished(UUID id) { return vanished.contains(id); }

    /**
     * Follows the same delegation order as perform(): a ban plug-in wins over the server tools,
     * which win over the local map. With a ban plug-in this answers false, so onChat leaves
     * blocking chat to that plug-in.
     */
    boolean isMuted(UUID id) {
        if (delegateBans()) return false; // the ban plugin owns mutes
        if (delegate()) return tools.muted(id); // ...and so does Essentials/CMI
        Object[] m = mutes.get(id);
        if (m == null) return false;
        // Expired mutes are removed lazily here: the first check after the deadline drops the
        // entry and persists the removal. An entry loaded with a missing until (read as 0)
        // therefore expires on its first check.
        if ((long) m[0] < System.currentTimeMillis()) {
            mutes.remove(id);
            persistMute(id);
            return false;
        }
        return true;
    }

    /** Essentials/CMI-only actions: admin interaction with another player. */
    Result extra(Player admin, String action, @Nullable Player target, String value, String time) {
        // Checks run in order: tools present, target online, then the per-action permission. An
        // offline target is therefore reported even to an admin lacking the permission.
        if (tools == null) return new Result(false, "Brak Essentials/CMI na serwerze");
        if (target == null) return offline();
        // Jail, economy and homes have their own permissions. Every other action name, including
        // unknown ones, falls under galtevik.admin.extras and is rejected later when no command
        // matches.
        String perm = switch (action) {
            case "jail", "unjail" -> "galtevik.admin.jail";
            case "money_give", "money_take", "money_set" -> "galtevik.admin.economy";
            case "home" -> "galtevik.admin.homes";
            default -> "galtevik.admin.extras";
        };
        if (!plugin.has(admin, perm)) return new Result(false, "Brak uprawnienia " + perm);
        String t = target.getName();
        // A blank time becomes null; only the jail action uses it.
        String dur = time == null || time.isBlank() ? null : time.trim();

        // Homes are resolved from the tools' home map by the name in value, and the admin is
        // teleported directly without dispatching a command.
        if (action.equals("home")) {
            var loc = tools.homes(target).get(value);
            if (loc == null) return new Result(false, "Nie ma domu " + value);
            admin.teleport(loc);
            log(admin, "HOME_TP", t, value, null);
            return new Result(true, "Teleport do domu " + value + " gracza " + t);
        }

        // Each branch only builds the command text from the tools object; nothing runs until
        // dispatchCommand below. Nicks have spaces replaced by underscores, a blank nick sends
        // "off", and jail with no jail name yields null.
        String cmd = switch (action) {
            case "heal" -> tools.heal(t);
            case "feed" -> tools.feed(t);
            case "fly" -> tools.fly(t);
            case "god" -> tools.god(t);
            case "nick" -> tools.nick(t, value.isBlank() ? "off" : value.replace(' ', '_'));
            case "money_give" -> tools.money("give", t, amount(value));
            case "money_take" -> tools.money("take", t, amount(value));
            case "money_set" -> tools.money("set", t, amount(value));
            case "jail" -> value.isBlank() ? null : tools.jail(t, value, dur);
            case "unjail" -> tools.unjail(t);
            default -> null;
        };
        if (cmd == null) return new Result(false, "Nieznana akcja albo brak wartości");
        // amount() turns an empty, non-numeric or negative amount into NaN.
        if (cmd.endsWith(" NaN")) return new Result(false, "Podaj poprawną kwotę");
        // The command runs as the admin, so the admin's own permissions for that command also
        // apply. The action is logged whether or not dispatch succeeded.
        boolean ok = Bukkit.dispatchCommand(admin, cmd);
        log(admin, action.toUpperCase(Locale.ROOT) + " (" + tools.name() + ")", t, value.isBlank() ? "-" : value, null);
        return new Result(ok, (ok ? tools.name() + ": /" : "Komenda nie zadziałała: /") + cmd);
    }

    /**
     * Accepts a comma or a dot as the decimal mark, so "12,50" becomes "12.50". The inputs "-5",
     * "abc" and a blank string (which BigDecimal rejects) all yield the NaN marker that extra()
     * checks for. toPlainString keeps exponent notation such as 1E+3 out of the command.
     */
    private static String amount(String value) {
        try {
            var d = new java.math.BigDecimal(value.trim().replace(',', '.'));
            return d.signum() < 0 ? "NaN" : d.toPlainString();
        } catch (NumberFormatException e) {
            return "NaN";
        }
    }

    /**
     * Perform a punishment. {@code target} is null for offline players -
     * then unmute and replay work on {@code targetId}.
     * @param durationText e.g. "30m", "7d", or null/"perm" for permanent
     */
    Result perform(Player admin, String action, @Nullable Player target, @Nullable UUID targetId,
                   String reason, @Nullable String durationText) {
        // Every admin action is permission-gated
        if (!plugin.has(admin, "galtevik.admin." + action))
            return new Result(false, "Brak uprawnienia galtevik.admin." + action);
        // The blank-reason placeholder is set before escalation, so steps() looks it up like any
        // other label.
        if (reason.isBlank()) reason = "Brak powodu";

        // Graduated reason? Escalate by history.
        String escalation = null;
        // Only ban and mute escalate. The count covers punishments recorded for the target name
        // with this reason within the last escalation-days days (default 90), and the chosen step
        // replaces any duration the admin gave.
        if (List.of("ban", "mute").contains(action)) {
            var steps = steps(reason);
            if (steps != null) {
                String targetName = target != null ? target.getName()
                    : targetId != null ? org.bukkit.Bukkit.getOfflinePlayer(targetId).getName() : null;
                // With no resolvable name the count is zero and the first step applies. The long
                // constant makes the day count multiply as long, so large escalation-days values
                // do not overflow int.
                int before = targetName == null ? 0
                    : plugin.audit().countPunishments(targetName, reason,
                        System.currentTimeMillis() - plugin.getConfig().getInt("escalation-days", 90) * 86_400_000L);
                // The index is clamped to the last step. With steps [1h, 1d, perm], two earlier
                // punishments give steps.get(2) = perm, and five still give perm. The escalation
                // note uses before+1, so it reads "3. raz" in that case.
                durationText = String.valueOf(steps.get(Math.min(before, steps.size() - 1)));
                escalation = (before + 1) + ". raz za „" + reason + "\u201d";
            }
        }

        // Parsed after escalation so that the chosen step decides the duration; null means
        // permanent.
        Duration duration = parseDuration(durationText);
        // Offline targets appear by UUID in messages and logs, but a punishment handed to another
        // plug-in is logged by name, which escalation counts by.
        String who = target != null ? target.getName() : targetId != null ? targetId.toString() : "?";

        // A dedicated ban/mute plugin owns the punishment: hand it the command.
        if (delegateBans() && List.of("kick", "ban", "mute", "unmute", "warn").contains(action)) {
            String name = target != null ? target.getName()
                : targetId != null ? org.bukkit.Bukkit.getOfflinePlayer(targetId).getName() : null;
            if (name == null) return offline();
            // Kick needs an online player; the other delegated actions can go by name to offline
            // players.
            if (action.equals("kick") && target == null) return offline();
            // A blank value or perm becomes null, meaning no time. Any other text is passed
            // through as typed, not as the parsed Duration.
            String time = (durationText == null || durationText.isBlank() || durationText.equalsIgnoreCase("perm")) ? null : durationText.trim();
            String cmd = switch (action) {
                case "kick" -> bans.kick(name, reason);
                case "ban" -> bans.ban(name, time, reason);
                case "mute" -> bans.mute(name, time, reason);
                case "unmute" -> bans.unmute(name);
                default -> bans.warn(name, reason);
            };
            boolean ok = Bukkit.dispatchCommand(admin, cmd);
            // Logged even if dispatch failed, with the type tagged by the plug-in's name.
            log(admin, action.toUpperCase(Locale.ROOT) + " (" + bans.name() + ")", name, reason, duration);
            return new Result(ok, (ok ? bans.name() + ": /" : "Komenda nie zadziałała: /") + cmd);
        }

        // Without a ban plugin, Essentials/CMI handles the punishments.
        if (delegate() && List.of("kick", "ban", "mute", "unmute", "warn").contains(action)) {
            String name = target != null ? target.getName()
                : targetId != null ? org.bukkit.Bukkit.getOfflinePlayer(targetId).getName() : null;
            if (name == null) return offline();
            String time = (durationText == null || durationText.isBlank() || durationText.equalsIgnoreCase("perm")) ? null : durationText.trim();
            // The UUID is kept for the muted() checks, which work by id while the commands work by
            // name.
            UUID id = target != null ? target.getUniqueId() : targetId;
            String cmd = switch (action) {
                case "kick" -> target == null ? null : tools.kick(name, reason);
                // A null time picks the permanent ban command, otherwise the temporary one.
                case "ban" -> time == null ? tools.ban(name, reason) : tools.tempban(name, time, reason);
                case "mute" -> tools.mute(name, time, reason);
                // Unmute is only issued when the tools report the player muted. Otherwise cmd
                // stays null and the admin gets the not-muted message.
                case "unmute" -> (id != null && tools.muted(id)) ? tools.unmute(name) : null;
                default -> tools.warn(name, reason);
            };
            if (cmd == null && action.equals("unmute"))
                return new Result(false, who + " nie jest wyciszony");
            if (cmd == null && action.equals("kick")) return offline();
            if (cmd != null) {
                boolean ok = Bukkit.dispatchCommand(admin, cmd);
                log(admin, action.toUpperCase(Locale.ROOT) + " (" + tools.name() + ")", name, reason, duration);
                // A mute that did not take hold usually means the player is
                // exempt - tell the admin instead of failing silently.
                if (ok && action.equals("mute") && id != null) {
                    String pluginName = tools.name();
                    // The mute is re-checked 10 server ticks later. The reply goes out only if the
                    // admin is still online and the tools still report the player unmuted.
                    org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (admin.isOnline() && !tools.muted(id))
                            plugin.reply(admin, false, pluginName + " nie wyciszył " + who
                                + " - gracz może mieć ochronę przed wyciszeniem (np. essentials.mute.exempt)");
                    }, 10L);
                }
                return new Result(ok, (ok ? tools.name() + ": /" : "Komenda nie zadziałała: /") + cmd);
            }
        }

        // Reached when no delegation applies or the action is not one of the five punishments.
        switch (action) {
            case "kick" -> {
                if (target == null) return offline();
                // The kick text comes from messages.kicked with {reason} filled in. A missing key
                // kicks with the literal text "kicked", because msg() falls back to the key.
                target.kick(color(msg("kicked").replace("{reason}", reason)));
                log(admin, "KICK", who, reason, null);
                return new Result(true, "Wyrzucono " + who);
            }
            case "ban" -> {
                if (target == null) return offline();
                // A null duration bans permanently. The expiry shown on the ban screen is
                // recomputed as now plus the duration.
                target.ban(reason, duration, admin.getName(), false);
                // Show the ban screen right away (temporary or permanent) -
                // the player sees reason and expiry instead of a bare kick
                target.kick(banScreen(reason, admin.getName(),
                    duration == null ? null : new Date(System.currentTimeMillis() + duration.toMillis())));
                log(admin, "BAN", who, reason, duration);
                return new Result(true, "Zbanowano " + who + " " + describe(duration)
                    + (escalation != null ? " (" + escalation + ")" : ""));
            }
            case "mute" -> {
                if (target == null) return offline();
                // Permanent mutes store Long.MAX_VALUE so the expiry check in isMuted() never
                // passes and onChat() can recognise them. A 30m mute, for example, stores now +
                // 1,800,000 ms.
                long until = duration == null ? Long.MAX_VALUE
                        : System.currentTimeMillis() + duration.toMillis();
                // Replaces any existing mute for this player, whatever its expiry.
                mutes.put(target.getUniqueId(), new Object[] { until, reason });
                persistMute(target.getUniqueId());
                target.sendMessage(color(msg("muted")
                        .replace("{time}", describe(duration))
                        .replace("{reason}", reason)));
                log(admin, "MUTE", who, reason, duration);
                return new Result(true, "Wyciszono " + who + " " + describe(duration)
                    + (escalation != null ? " (" + escalation + ")" : ""));
            }
            // Together with the check at the top, unmuting needs both galtevik.admin.unmute and
            // galtevik.admin.mute.
            case "unmute" -> {
                // Unmuting falls under the mute permission.
                if (!plugin.has(admin, "galtevik.admin.mute"))
                    return new Result(false, "Brak uprawnienia galtevik.admin.mute");
                // An offline unmute works on targetId. A null result from remove means there was
                // no local mute, including one already expired and dropped by isMuted().
                UUID id = target != null ? target.getUniqueId() : targetId;
                if (id != null && mutes.remove(id) != null) {
                    persistMute(id);
                    log(admin, "UNMUTE", who, "-", null);
                    return new Result(true, "Odciszono " + who);
                }
                return new Result(false, who + " nie jest wyciszony");
            }
            case "warn" -> {
                if (target == null) return offline();
                // merge adds one atomically to the stored count, starting at 1 when the key is
                // absent.
                int count = warns.merge(target.getUniqueId(), 1, Integer::sum);
                persistWarns(target.getUniqueId());
                target.sendMessage(color(msg("warned")
                        .replace("{reason}", reason).replace("{count}", "" + count)));
                log(admin, "WARN", who, reason, null);
                // Graduated escalation: every warns-to-mute warnings auto-mute
                int limit = plugin.getConfig().getInt("warns-to-mute", 0);
                // Fires on each multiple of the limit: with warns-to-mute 3 it mutes at warnings
                // 3, 6 and 9, and 0 or a negative value turns it off. The auto-mute overwrites any
                // current mute, including a permanent one, and sends no chat message to the
                // player.
                if (limit > 0 && count % limit == 0) {
                    // A permanent or unparsable duration mutes for one hour.
                    Duration d = java.util.Objects.requireNonNullElse(
                        parseDuration(plugin.getConfig().getString("warns-mute-duration", "1h")), Duration.ofHours(1));
                    mutes.put(target.getUniqueId(), new Object[]
                        { System.currentTimeMillis() + d.toMillis(), "Za dużo ostrzeżeń" });
                    persistMute(target.getUniqueId());
                    return new Result(true, "Ostrzeżono " + who + " (" + count + ") - automatyczny mute " + describe(d));
                }
                return new Result(true, "Ostrzeżono " + who + " (" + count + ")");
            }
            // Teleport, like vanish, writes no log line.
            case "tp" -> {
                if (target == null) return offline();
                admin.teleport(target);
                return new Result(true, "Teleport do " + who);
            }
            case "replay" -> {
                // Replay needs only the UUID, so unlike the other target actions it works for
                // offline players.
                if (targetId == null) return offline();
                log(admin, "REPLAY", who, "-", null);
                return plugin.replay().send(admin, targetId);
            }
            case "spectate" -> {
                if (target == null) return offline();
                log(admin, "SPECTATE", who, "-", null);
                return plugin.spectate().start(admin, target);
            }
            case "freeze" -> {
                if (target == null) return offline();
                // toggle() returns the new state: true when the player is now frozen.
                boolean now = plugin.freeze().toggle(admin, target);
                log(admin, now ? "FREEZE" : "UNFREEZE", who, "-", null);
                return new Result(true, now ? "Zamrożono " + who + " - nie może się ruszać do odmrożenia"
                    : "Odmrożono " + who);
            }
            case "invsee" -> {
                if (target == null) return offline();
                // Opens the target's live inventory, so changes the admin makes apply to the
                // target.
                admin.openInventory(target.getInventory());
                log(admin, "INVSEE", who, "-", null);
                return new Result(true, "Ekwipunek " + who);
            }
            // Together with the check at the top, this needs both galtevik.admin.endersee and
            // galtevik.admin.invsee.
            case "endersee" -> {
                // Shares the invsee permission.
                if (!plugin.has(admin, "galtevik.admin.invsee"))
                    return new Result(false, "Brak uprawnienia galtevik.admin.invsee");
                if (target == null) return offline();
                admin.openInventory(target.getEnderChest());
                log(admin, "ENDERSEE", who, "-", null);
                return new Result(true, "Enderchest " + who);
            }
            case "vanish" -> {
                // remove() reports whether the admin was vanished, so now is true when vanish is
                // being switched on, and the add restores membership in that case.
                boolean now = !vanished.remove(admin.getUniqueId());
                if (now) vanished.add(admin.getUniqueId());
                // Visibility is reapplied for every online player, which hides the admin on enable
                // and shows them again on disable.
                for (Player other : Bukkit.getOnlinePlayers()) {
                    applyVisibility(admin, other);
                }
                return new Result(true, now ? "Vanish WŁĄCZONY - inni gracze Cię nie widzą"
                        : "Vanish wyłączony");
            }
            default -> {
                return new Result(false, "Nieznana akcja " + action);
            }
        }
    }

    /**
     * Shared failure for every action that needs an online target.
     */
    private static Result offline() {
        return new Result(false, "Gracz jest offline");
    }

    /**
     * Sets how one viewer sees one possibly vanished player; a player is never hidden from
     * themselves.
     */
    private void applyVisibility(Player vanishedPlayer, Player viewer) {
        if (viewer.equals(vanishedPlayer)) return;
        // True only when the player is vanished and the viewer holds galtevik.vanish.see.
        boolean viewerCanSee = vanished.contains(vanishedPlayer.getUniqueId())
                && plugin.has(viewer, "galtevik.vanish.see");
        // Players are hidden only while vanished and only from viewers without
        // galtevik.vanish.see. Every other case shows the player, which also undoes an earlier
        // hide.
        if (vanished.contains(vanishedPlayer.getUniqueId()) && !viewerCanSee) {
            viewer.hidePlayer(plugin, vanishedPlayer);
        } else {
            viewer.showPlayer(plugin, vanishedPlayer);
        }
    }

    // --- events ---

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Reports are handled first. The database refresh then runs off the main thread, so the
        // maps may update shortly after the join completes.
        plugin.reports().onJoin(event.getPlayer());
        // With the database, refresh this player's mute and warnings from it
        Database db = plugin.database();
        if (db != null) {
            UUID joined = event.getPlayer().getUniqueId();
            db.async(c -> {
                var row = db.mute(joined);
                int count = db.warns(joined);
                // The database row replaces any cached entry and its absence removes it, so this
                // player's cache follows the database.
                if (row != null) mutes.put(joined, new Object[] { row.until(), row.reason() });
                else mutes.remove(joined);
                if (count > 0) warns.put(joined, count);
                else warns.remove(joined);
            });
        }
        // Hide vanished players from a fresh joiner who may lack permission
        for (UUID id : vanished) {
            // Only online vanished players are applied; an id in the set with no online player is
            // skipped.
            Player v = Bukkit.getPlayer(id);
            if (v != null) applyVisibility(v, event.getPlayer());
        }
    }

    /**
     * LOWEST priority lets this cancel the message before later listeners see it; ignoreCancelled
     * skips chat that is already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(io.papermc.paper.event.player.AsyncChatEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (!isMuted(id)) return;
        event.setCancelled(true);
        // isMuted() has already dropped expired entries, so an entry found here is still active.
        Object[] m = mutes.get(id);
        // Muted through Essentials/CMI: no local entry to describe
        if (m == null) return;
        long until = (long) m[0];
        // Remaining time is counted from now; an until 90 s ahead shows "na 1 min".
        Duration left = until == Long.MAX_VALUE ? null
                : Duration.ofMillis(until - System.currentTimeMillis());
        event.getPlayer().sendMessage(color(msg("muted")
                .replace("{time}", describe(left)).replace("{reason}", String.valueOf(m[1]))));
    }

    // --- helpers ---

    // One number-unit pair of a duration, e.g. "10m" or "2 d".
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE);

    /**
     * Sums every number-unit pair found anywhere in the text and ignores text between pairs, so
     * "1h30m" gives 3600 + 1800 = 5400 s. No pair, or pairs totalling zero such as "0m", returns
     * null, which perform() treats as permanent. A number too large for long makes parseLong throw
     * NumberFormatException.
     */
    static @Nullable Duration parseDuration(@Nullable String text) {
        if (text == null || text.isBlank() || text.equalsIgnoreCase("perm")) return null;
        Matcher m = PART.matcher(text);
        long seconds = 0;
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            seconds += switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 's' -> n;
                case 'm' -> n * 60;
                case 'h' -> n * 3600;
                case 'd' -> n * 86400;
                // Only w reaches the default, since the pattern admits just these five letters.
                default -> n * 604800; // weeks
            };
        }
        return seconds > 0 ? Duration.ofSeconds(seconds) : null;
    }

    // --- ban screen (with expiry date) ---

    Component banScreen(@Nullable String reason, @Nullable String source, java.util.@Nullable Date expires) {
        // msg() returns the key itself when messages.banned-forever is missing, which is how the
        // built-in fallback text is chosen.
        String until;
        if (expires == null) {
            until = msg("banned-forever");
            if (until.equals("banned-forever")) until = "&cna zawsze";
        } else {
            // The expiry is shown as a date plus the remaining time. With 2 days 5 hours left,
            // describe gives "na 2 dni", rewritten to "jeszcze 2 dni". Math.max keeps an expiry
            // that has just passed at 0 s.
            long left = Math.max(0, expires.getTime() - System.currentTimeMillis());
            until = "&f" + new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(expires)
                    + " &7(" + describe(Duration.ofMillis(left)).replace("na ", "jeszcze ") + ")";
        }
        // An empty appeal-url drops the appeal line; otherwise it is appended after a blank line.
        String appeal = plugin.getConfig().getString("appeal-url", "");
        String text = plugin.getConfig().getString("messages.banned",
                "&c&lZostałeś zbanowany na tym serwerze\n\n&7Powód: &f{reason}\n&7Nałożył: &f{admin}\n&7Do: {until}{appeal}");
        // A blank reason shows "brak" and a null source shows "administracja". color() then turns
        // & codes and literal \n into formatting and line breaks.
        return color(text
                .replace("{reason}", reason == null || reason.isBlank() ? "brak" : reason)
                .replace("{admin}", source == null ? "administracja" : source)
                .replace("{until}", until)
                .replace("{appeal}", appeal.isBlank() ? "" : "\n\n&7Odwołanie: &b" + appeal));
    }

    /**
     * Looks up the connecting profile in the server's profile ban list. When an unexpired entry
     * exists, it refuses the login with banScreen(), so returning banned players see the same
     * screen as the kick in perform(). Setting ban-screen to false leaves the refusal to the
     * server.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!plugin.getConfig().getBoolean("ban-screen", true)) return;
        org.bukkit.ban.ProfileBanList list =
                Bukkit.getBanList(io.papermc.paper.ban.BanListType.PROFILE);
        org.bukkit.BanEntry<com.destroystokyo.paper.profile.PlayerProfile> entry = list.getBanEntry(event.getPlayerProfile());
        if (entry == null) return;
        var expires = entry.getExpiration();
        // An expired entry returns without disallowing and leaves the login to the server's own
        // handling.
        if (expires != null && expires.before(new java.util.Date())) return; // ban expired
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                banScreen(entry.getReason(), entry.getSource(), expires));
    }

    /**
     * Picks the largest unit that fits and truncates: 5400 s gives "na 1 h", 90000 s gives "na 1
     * dni" and 59 s gives "na 59 s". Null means permanent.
     */
    static String describe(@Nullable Duration d) {
        if (d == null) return "na zawsze";
        long s = d.toSeconds();
        if (s >= 86400) return "na " + (s / 86400) + " dni";
        if (s >= 3600) return "na " + (s / 3600) + " h";
        if (s >= 60) return "na " + (s / 60) + " min";
        return "na " + s + " s";
    }

    /**
     * Falls back to the key itself, which banScreen() relies on to detect a missing message.
     */
    private String msg(String key) {
        String text = plugin.getConfig().getString("messages." + key);
        return text != null ? text : key;
    }

    /**
     * Config strings may hold a literal backslash-n, which is turned into a real newline before &
     * colour codes are parsed.
     */
    private static net.kyori.adventure.text.Component color(String text) {
        return LegacyComponentSerializer.legacyAmpersand()
                .deserialize(text.replace("\\n", "\n"));
    }

    private void log(Player admin, String type, String target, String reason, @Nullable Duration d) {
        // The time part is empty unless a duration is given or the type is exactly BAN or MUTE, so
        // a permanent local ban logs " na zawsze". The audit suffix uses startsWith instead, so
        // tagged types such as "MUTE (name)" get " · na zawsze" there but no time in the file
        // line.
        String time = d == null && !type.equals("BAN") && !type.equals("MUTE") ? "" : " " + describe(d);
        String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + " " + type + " " + target + " przez " + admin.getName()
                + time
                + " - " + reason + "\n";
        // trim() drops the trailing newline that the file append needs.
        plugin.getLogger().info(line.trim());
        // Mirror to Discord, with the duration where punishments.log shows one
        plugin.discord().punishment(type, target, admin.getName(), reason, time);
        // Audit trail - escalation counts are read from it
        plugin.audit().record(admin.getName(), type, target,
            reason + (d == null && !type.startsWith("BAN") && !type.startsWith("MUTE") ? "" : " · " + describe(d)), "game");
        // CREATE lets the first entry create the file. A write failure is only logged as a
        // warning; the action itself has already taken effect.
        try {
            Files.writeString(logFile.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać punishments.log: " + e.getMessage());
        }
    }

    // --- persistence ---
    // Every change is written straight to the database, or to the YAML files
    // when there is none.

    private void persistMute(java.util.UUID id) {
        // With a database only this player's row is written, and it is deleted when the map no
        // longer holds a mute. Without a database the whole YAML state is rewritten.
        Database db = plugin.database();
        if (db == null) {
            save();
            return;
        }
        Object[] m = mutes.get(id);
        if (m == null) db.deleteMute(id);
        else db.saveMute(id, (long) m[0], String.valueOf(m[1]));
    }

    /**
     * A missing count is saved as 0 rather than deleted from the database.
     */
    private void persistWarns(java.util.UUID id) {
        Database db = plugin.database();
        if (db == null) save();
        else db.saveWarns(id, warns.getOrDefault(id, 0));
    }

    /**
     * On the first run with a database, YAML contents are copied in once and the
     * migrated_moderation flag is set. The maps are then cleared and refilled from the database,
     * so they hold only database data. Any SQLException falls back to the YAML files.
     */
    private void load() {
        Database db = plugin.database();
        if (db != null) {
            try {
                // One-time import from the old files, guarded by a flag
                if (db.meta("migrated_moderation") == null) {
                    loadFiles();
                    mutes.forEach((id, v) -> db.saveMute(id, (long) v[0], String.valueOf(v[1])));
                    warns.forEach(db::saveWarns);
                    db.setMeta("migrated_moderation", String.valueOf(System.currentTimeMillis()));
                    if (!mutes.isEmpty() || !warns.isEmpty())
                        plugin.getLogger().info("Baza danych: przeniesiono " + mutes.size() + " wyciszeń i "
                            + warns.size() + " ostrzeżeń z plików");
                    // Clearing keeps the file entries from mixing with the database rows read
                    // next.
                    mutes.clear();
                    warns.clear();
                }
                for (Database.MuteRow r : db.mutes()) mutes.put(r.id(), new Object[] { r.until(), r.reason() });
                warns.putAll(db.warns());
                return;
            } catch (SQLException e) {
                plugin.getLogger().warning("Baza danych: wyciszenia i ostrzeżenia - " + e.getMessage()
                        + " (czytam z plików)");
            }
        }
        loadFiles();
    }

    /**
     * Top-level keys must be UUID strings; UUID.fromString throws IllegalArgumentException on
     * anything else. A mute without until reads as 0 and expires on its first check, and a missing
     * reason reads as empty.
     */
    private void loadFiles() {
        YamlConfiguration m = YamlConfiguration.loadConfiguration(mutesFile);
        for (String key : m.getKeys(false))
            mutes.put(UUID.fromString(key), new Object[] { m.getLong(key + ".until"), m.getString(key + ".reason", "") });
        YamlConfiguration w = YamlConfiguration.loadConfiguration(warnsFile);
        for (String key : w.getKeys(false))
            warns.put(UUID.fromString(key), w.getInt(key));
    }

    /**
     * synchronized so that persists from different threads, such as the asynchronous chat event,
     * do not write the files at once. Each call serialises both maps in full, so the files stay
     * consistent whichever entry changed.
     */
    private synchronized void save() {
        YamlConfiguration m = new YamlConfiguration();
        mutes.forEach((id, v) -> {
            m.set(id + ".until", v[0]);
            m.set(id + ".reason", v[1]);
        });
        YamlConfiguration w = new YamlConfiguration();
        warns.forEach((id, n) -> w.set(id.toString(), n));
        try {
            // Makes sure the data folder exists before the first save.
            plugin.getDataFolder().mkdirs();
            m.save(mutesFile);
            w.save(warnsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać mutes/warns: " + e.getMessage());
        }
    }

    /** Count of warnings for a player, for the panel. */
    int warnCount(UUID id) {
        // A player with no stored entry counts as zero warnings.
        return warns.getOrDefault(id, 0);
    }
}
