/*
 * Implements ServerTools on the CMI plugin without compiling against it. The constructor fetches
 * the CMI singleton by reflection and fails at once if it is missing. Read methods walk CMI
 * objects through call and user. Action methods only return command strings and run nothing
 * themselves. A reflection failure in a read yields null, false or an empty collection rather than
 * an exception.
 */
package dev.galtevik.server;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * CMI — implementacja kontraktu bez importów CMI: odczyty idą przez
 * refleksję (błąd → null zamiast crasha), a komendy są zwracane jako
 * jawne stringi.
 *
 * Przy nietrafionej nazwie metody odczyt degraduje się do braku wartości,
 * nie do wyjątku.
 */
final class CmiTools implements ServerTools {

    /**
     * CMI singleton fetched once; every reflective read starts from it.
     */
    private final Object cmi;

    CmiTools() {
        try {
            // Throws IllegalStateException when the class or getInstance is missing, so an
            // instance exists only while CMI is loaded.
            cmi = Class.forName("com.Zrips.CMI.CMI").getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("CMI API niedostępne", e);
        }
    }

    /** Próbuje kolejno podanych metod bez argumentów; zwraca wynik pierwszej udanej. */
    private static @Nullable Object call(@Nullable Object target, String... names) {
        // A null target returns null at once, which makes chains like call(call(x, a), b) yield
        // null if any link fails. Names are tried in order, and the first one that resolves and
        // runs without throwing wins, even if it returns null.
        if (target == null) return null;
        for (String name : names) {
            try {
                Method m = target.getClass().getMethod(name);
                return m.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private @Nullable Object user(UUID id) {
        try {
            Object manager = call(cmi, "getPlayerManager");
            if (manager == null) return null;
            // getUser(UUID) on the player manager; any failure, including a missing manager, gives
            // null, which call then passes through.
            return manager.getClass().getMethod("getUser", UUID.class).invoke(manager, id);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static boolean bool(@Nullable Object o) {
        // True only for a Boolean true; null or any other type counts as false.
        return o instanceof Boolean b && b;
    }

    @Override public String name() { return "CMI"; }

    @Override public boolean muted(UUID player) {
        return bool(call(user(player), "isMuted"));
    }

    @Override public @Nullable String nick(Player player) {
        // Two spellings are tried; a non-String result is reported as no nickname.
        Object nick = call(user(player.getUniqueId()), "getNickName", "getNickname");
        return nick instanceof String s ? s : null;
    }

    @Override public boolean afk(Player player) {
        return bool(call(user(player.getUniqueId()), "isAfk"));
    }

    @Override public @Nullable String jail(Player player) {
        Object u = user(player.getUniqueId());
        // Returns null when the player is not jailed or the jailed flag cannot be read.
        if (!bool(call(u, "isJailed"))) return null;
        Object jail = call(call(u, "getJail", "getJailed"), "getName");
        // Jailed but with an unreadable jail name gives "?", so callers still see that the player
        // is jailed.
        return jail instanceof String s ? s : "?";
    }

    @Override public boolean god(Player player) {
        return bool(call(user(player.getUniqueId()), "isGod", "isGodMode"));
    }

    @Override public @Nullable String balance(Player player) {
        Object b = call(user(player.getUniqueId()), "getBalance");
        // Two decimals with a dot regardless of server locale; for example, 1234.5 becomes
        // "1234.50".
        return b instanceof Number n ? String.format(Locale.ROOT, "%.2f", n.doubleValue()) : null;
    }

    @Override public Map<String, Location> homes(Player player) {
        Map<String, Location> out = new LinkedHashMap<>();
        if (call(user(player.getUniqueId()), "getHomes") instanceof Map<?, ?> homes) {
            homes.forEach((name, home) -> {
                Object loc = call(home, "getLoc", "getLocation");
                // Keys become strings via String.valueOf, homes with an unreadable location are
                // skipped, and LinkedHashMap keeps the source map's iteration order.
                if (loc instanceof Location l) out.put(String.valueOf(name), l);
            });
        }
        return out;
    }

    @Override public Collection<String> jails() {
        if (call(call(cmi, "getJailManager"), "getJails") instanceof Map<?, ?> jails) {
            // Jail names are the map's keys; any result other than a Map gives an empty list.
            return jails.keySet().stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    @Override public String kick(String player, String reason) { return "cmi kick " + player + " " + reason; }
    @Override public String ban(String player, String reason) { return "cmi ban " + player + " " + reason; }
    @Override public String tempban(String player, String time, String reason) {
        return "cmi tempban " + player + " " + time + " " + reason;
    }
    @Override public String mute(String player, @Nullable String time, String reason) {
        // With no time given, the mute lasts 3650d.
        return "cmi mute " + player + " " + (time != null ? time : "3650d") + " " + reason;
    }
    @Override public String unmute(String player) { return "cmi unmute " + player; }
    @Override public @Nullable String warn(String player, String reason) {
        return "cmi warn " + player + " " + reason;
    }
    @Override public String jail(String player, String jail, @Nullable String time) {
        return "cmi jail " + player + " " + jail + (time != null ? " " + time : "");
    }
    @Override public String unjail(String player) { return "cmi unjail " + player; }
    @Override public String heal(String player) { return "cmi heal " + player; }
    @Override public String feed(String player) { return "cmi feed " + player; }
    @Override public String fly(String player) { return "cmi fly " + player; }
    @Override public String god(String player) { return "cmi god " + player; }
    /**
     * Puts the nick before the player name, unlike every other command here.
     */
    @Override public String nick(String player, String nick) { return "cmi nick " + nick + " " + player; }
    @Override public String money(String op, String player, String amount) {
        return "cmi money " + op + " " + player + " " + amount;
    }
}
