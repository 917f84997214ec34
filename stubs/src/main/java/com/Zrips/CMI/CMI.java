// Stand-in for the CMI plug-in class com.Zrips.CMI.CMI, reached by reflection (GalteVik's stand-in server, not CMI).
package com.Zrips.CMI;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.PluginStandins;

/**
 * The CMI plug-in: users and jails in memory under the names GalteVik looks up by reflection, and the command
 * cmi SUB (kick, ban, tempban, mute, unmute, warn, jail, unjail, heal, feed, fly, god, nick, money), with afk,
 * sethome and setjail for a player to make the state the panel shows.
 */
public class CMI extends JavaPlugin {
    private static CMI instance;
    /**
     * CMI users exist only in this map, so they are gone after a restart, unlike CMI, which keeps
     * its users in a database.
     */
    private final PlayerManager players = new PlayerManager();
    private final JailManager jails = new JailManager();

    public CMI() { instance = this; }

    public static CMI getInstance() { return instance; }

    public PlayerManager getPlayerManager() { return players; }

    public JailManager getJailManager() { return jails; }

    public static class PlayerManager {
        private final Map<UUID, CMIUser> users = new ConcurrentHashMap<>();

        public CMIUser getUser(UUID id) { return users.computeIfAbsent(id, i -> new CMIUser()); }
    }

    public static class JailManager {
        private final Map<String, CMIJail> jails = new LinkedHashMap<>();

        public Map<String, CMIJail> getJails() { return jails; }
    }

    public record CMIJail(String getName, Location location) {}

    public record CmiHome(Location getLoc) {}

    public static class CMIUser {
        boolean muted, afk, god;
        String nick;
        CMIJail jail;
        double balance;
        final Map<String, CmiHome> homes = new LinkedHashMap<>();

        public boolean isMuted() { return muted; }
        public String getNickName() { return nick; }
        public boolean isAfk() { return afk; }
        public boolean isJailed() { return jail != null; }
        public CMIJail getJail() { return jail; }
        public boolean isGod() { return god; }
        public double getBalance() { return balance; }
        public Map<String, CmiHome> getHomes() { return homes; }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        String sub = args[0];
        String[] a = Arrays.copyOfRange(args, 1, args.length);
        if (List.of("afk", "sethome", "setjail").contains(sub)) {
            if (!(sender instanceof Player p)) return false;
            CMIUser u = players.getUser(p.getUniqueId());
            if (sub.equals("afk")) u.afk = !u.afk;
            else if (a.length == 0) return false;
            else if (sub.equals("sethome")) u.homes.put(a[0], new CmiHome(p.getLocation()));
            else jails.jails.put(a[0], new CMIJail(a[0], p.getLocation()));
            return true;
        }
        // nick NICK PLAYER and money give|take|set PLAYER AMOUNT name the player second
        int at = sub.equals("nick") || sub.equals("money") ? 1 : 0;
        if (a.length <= at) return false;
        String name = a[at];
        Player p = Bukkit.getPlayerExact(name);
        CMIUser u = players.getUser(Bukkit.getServer().knownPlayer(name).getUniqueId());
        switch (sub) {
            case "kick", "heal", "feed", "fly" -> {
                if (!PluginStandins.onPlayer(sub, name, PluginStandins.rest(a, 1))) return false;
            }
            case "ban" -> PluginStandins.ban(sender, name, null, PluginStandins.rest(a, 1));
            case "tempban" -> {
                if (a.length < 2) return false;
                PluginStandins.ban(sender, name, PluginStandins.time(a[1]), PluginStandins.rest(a, 2));
            }
            case "mute" -> u.muted = true;
            case "unmute" -> u.muted = false;
            case "warn" -> {
                if (p == null) return false;
                p.sendMessage("[CMI] Warning: " + PluginStandins.rest(a, 1));
            }
            case "jail" -> {
                u.jail = a.length > 1 ? jails.jails.get(a[1]) : null;
                if (u.jail == null) return false;
                if (p != null) p.teleport(u.jail.location());
            }
            case "unjail" -> u.jail = null;
            case "god" -> u.god = !u.god;
            case "nick" -> u.nick = a[0].equals("off") ? null : a[0];
            case "money" -> {
                if (a.length < 3) return false;
                double n = Double.parseDouble(a[2]);
                u.balance = a[0].equals("give") ? u.balance + n : a[0].equals("take") ? u.balance - n : n;
            }
            default -> {
                return false;
            }
        }
        sender.sendMessage("[CMI] " + String.join(" ", args));
        return true;
    }
}
