/*
 * Implements ServerTools on top of Essentials. Query methods fetch the Essentials User for a UUID
 * and answer false, null or empty when that user cannot be obtained. Action methods do not act
 * themselves: they return command lines with the "essentials:" prefix, built by joining the
 * arguments with single spaces.
 */
package dev.galtevik.server;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;

import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

final class EssentialsTools implements ServerTools {
    /**
     * The plugin instance is fetched and cast once, when this object is built.
     */
    private final IEssentials ess = (IEssentials) Bukkit.getPluginManager().getPlugin("Essentials");

    private @Nullable User user(UUID id) {
        try {
            // Any RuntimeException from getUser is treated like a missing user, which gives each
            // caller its fallback value.
            return ess.getUser(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String name() {
        return "Essentials";
    }

    @Override
    public boolean muted(UUID player) {
        var u = user(player);
        return u != null && u.isMuted();
    }

    @Override
    public @Nullable String nick(Player player) {
        var u = user(player.getUniqueId());
        return u != null ? u.getNickname() : null;
    }

    @Override
    public boolean afk(Player player) {
        var u = user(player.getUniqueId());
        return u != null && u.isAfk();
    }

    @Override
    public @Nullable String jail(Player player) {
        var u = user(player.getUniqueId());
        // Returns the jail name only while the user is jailed; otherwise null.
        return u != null && u.isJailed() ? u.getJail() : null;
    }

    @Override
    public boolean god(Player player) {
        var u = user(player.getUniqueId());
        return u != null && u.isGodModeEnabled();
    }

    @Override
    public @Nullable String balance(Player player) {
        var u = user(player.getUniqueId());
        if (u == null) {
            return null;
        }
        var money = u.getMoney();
        // Truncates toward zero to two places, so 12.349 becomes "12.34". toPlainString avoids
        // exponent notation.
        return money != null ? money.setScale(2, RoundingMode.DOWN).toPlainString() : null;
    }

    @Override
    public Map<String, Location> homes(Player player) {
        // A LinkedHashMap keeps homes in the order getHomes lists them.
        var out = new LinkedHashMap<String, Location>();
        var u = user(player.getUniqueId());
        if (u == null) {
            return out;
        }
        for (String name : u.getHomes()) {
            try {
                var loc = u.getHome(name);
                if (loc != null) {
                    // A home that throws or has no location is left out, so one bad home does not
                    // hide the rest.
                    out.put(name, loc);
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    @Override
    public Collection<String> jails() {
        try {
            return ess.getJails().getList();
        } catch (Exception e) {
            // Any failure reading jails gives an empty list.
            return List.of();
        }
    }

    @Override
    public String kick(String player, String reason) {
        // The reason goes in verbatim after the player, so it may contain spaces and becomes the
        // command's remaining arguments.
        return "essentials:kick " + player + " " + reason;
    }

    @Override
    public String ban(String player, String reason) {
        return "essentials:ban " + player + " " + reason;
    }

    @Override
    public String tempban(String player, String time, String reason) {
        return "essentials:tempban " + player + " " + time + " " + reason;
    }

    @Override
    public String mute(String player, @Nullable String time, String reason) {
        // Without a time, the reason is not included and the result equals what unmute returns.
        return time == null ? "essentials:mute " + player : "essentials:mute " + player + " " + time + " " + reason;
    }

    @Override
    public String unmute(String player) {
        return "essentials:mute " + player;
    }

    @Override
    public @Nullable String warn(String player, String reason) {
        // Returns null instead of a command line.
        return null;
    }

    @Override
    public String jail(String player, String jail, @Nullable String time) {
        // The time is appended only when given, e.g. "essentials:jail Steve cell" or
        // "essentials:jail Steve cell 1h".
        return "essentials:jail " + player + " " + jail + (time != null ? " " + time : "");
    }

    @Override
    public String unjail(String player) {
        return "essentials:unjail " + player;
    }

    @Override
    public String heal(String player) {
        return "essentials:heal " + player;
    }

    @Override
    public String feed(String player) {
        return "essentials:feed " + player;
    }

    @Override
    public String fly(String player) {
        return "essentials:fly " + player;
    }

    @Override
    public String god(String player) {
        return "essentials:god " + player;
    }

    @Override
    public String nick(String player, String nick) {
        return "essentials:nick " + player + " " + nick;
    }

    @Override
    public String money(String op, String player, String amount) {
        // op is passed through unchecked as the eco subcommand.
        return "essentials:eco " + op + " " + player + " " + amount;
    }
}
