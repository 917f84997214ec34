// Stand-in for the EssentialsX plug-in class com.earth2me.essentials.Essentials (GalteVik's stand-in server, not EssentialsX).
package com.earth2me.essentials;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ess3.api.IJails;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.PluginStandins;

/**
 * The Essentials plug-in: users and jails in memory, and the commands GalteVik runs as essentials:NAME
 * (kick, ban, tempban, mute, jail, unjail, heal, feed, fly, god, nick, eco), with afk, sethome and setjail
 * for a player to make the state the panel shows.
 */
public class Essentials extends JavaPlugin implements IEssentials {
    /**
     * Users are kept only in memory here, unlike EssentialsX, which saves each user to a file in
     * its userdata folder.
     */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    /**
     * Jails are in memory too and lost on restart, unlike EssentialsX, which saves them to
     * jails.yml.
     */
    private final Map<String, Location> jails = new LinkedHashMap<>();

    @Override
    public User getUser(UUID uuid) { return users.computeIfAbsent(uuid, User::new); }

    @Override
    public IJails getJails() { return () -> List.copyOf(jails.keySet()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] a) {
        String cmd = command.getName();
        if (List.of("afk", "sethome", "setjail").contains(cmd)) {
            if (!(sender instanceof Player p)) return false;
            User u = getUser(p.getUniqueId());
            if (cmd.equals("afk")) u.afk = !u.afk;
            else if (cmd.equals("sethome")) u.homes.put(a.length > 0 ? a[0] : "home", p.getLocation());
            else if (a.length > 0) jails.put(a[0], p.getLocation());
            else return false;
            return true;
        }
        // eco give|take|set PLAYER AMOUNT names the player second
        int at = cmd.equals("eco") ? 1 : 0;
        if (a.length <= at) return false;
        String name = a[at];
        Player p = Bukkit.getPlayerExact(name);
        User u = getUser(Bukkit.getServer().knownPlayer(name).getUniqueId());
        switch (cmd) {
            case "kick", "heal", "feed", "fly" -> {
                if (!PluginStandins.onPlayer(cmd, name, PluginStandins.rest(a, 1))) return false;
            }
            case "ban" -> PluginStandins.ban(sender, name, null, PluginStandins.rest(a, 1));
            case "tempban" -> {
                if (a.length < 2) return false;
                PluginStandins.ban(sender, name, PluginStandins.time(a[1]), PluginStandins.rest(a, 2));
            }
            case "mute" -> {
                if (p != null && p.hasPermission("essentials.mute.exempt")) {
                    sender.sendMessage("[Essentials] " + name + " cannot be muted");
                    return true;
                }
                // Only the name toggles; with a time it mutes.
                u.muted = a.length > 1 || !u.muted;
            }
            // Any argument after the jail name is ignored, so a jail here never ends on its own,
            // unlike EssentialsX, where it sets a jail time.
            case "jail" -> {
                if (a.length < 2 || !jails.containsKey(a[1])) return false;
                u.jailed = true;
                u.jail = a[1];
                if (p != null) p.teleport(jails.get(a[1]));
            }
            case "unjail" -> {
                u.jailed = false;
                u.jail = null;
            }
            case "god" -> u.godMode = !u.godMode;
            // With a single argument EssentialsX sets the sender's own nickname; this stub reads
            // that argument as the player and returns false.
            case "nick" -> {
                if (a.length < 2) return false;
                u.nickname = a[1].equals("off") ? null : a[1];
            }
            case "eco" -> {
                if (a.length < 3) return false;
                BigDecimal n = new BigDecimal(a[2]);
                u.money = a[0].equals("give") ? u.money.add(n) : a[0].equals("take") ? u.money.subtract(n) : n;
            }
            default -> {
                return false;
            }
        }
        sender.sendMessage("[Essentials] " + cmd + " " + String.join(" ", a));
        return true;
    }
}
