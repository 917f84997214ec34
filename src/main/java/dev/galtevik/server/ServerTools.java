package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Integracja z narzędziami administracyjnymi zainstalowanymi na serwerze.
 *
 * Wykrywa CMI lub EssentialsX i udostępnia ich funkcje (jail, warn, mute, balance,
 * nick, fly, god, heal, feed...) panelowi gracza w launcherze.
 *
 * Gdy żadnego z tych pluginów nie ma, detect() zwraca null.
 */
interface ServerTools {

    String name();

    // --- Stan gracza ---

    /** Czy ten gracz ma zablokowany czat. */
    boolean muted(UUID uuid);

    /** Nick albo null gdy bez niego. */
    @Nullable String nick(Player player);

    boolean afk(Player player);

    /** Nazwa jaila, w którym siedzi, albo null. */
    @Nullable String jail(Player player);

    boolean god(Player player);

    /** Saldo jako napis (żeby format waluty zależał od pluginu/ekonomii, a nie od nas). */
    @Nullable String balance(Player player);

    Map<String, Location> homes(Player player);

    Collection<String> jails();

    // --- Komendy (dzielone przez oba pluginy) ---

    String kick(String target, String reason);

    String ban(String target, String reason);

    String tempban(String target, String duration, String reason);

    String mute(String target, @Nullable String duration, String reason);

    String unmute(String target);

    @Nullable String warn(String target, String reason);

    /** duration null = bez limitu czasowego (do odkucia ręcznie). */
    String jail(String target, String jailName, @Nullable String duration);

    String unjail(String target);

    String heal(String target);

    String feed(String target);

    String fly(String target);

    String god(String target);

    String nick(String target, String nick);

    String money(String target, String action, String amount);

    /** JSON do panelu gracza: to, co plugin już o nim trzyma, czego nie ma w Bukkicie. */
    default JsonObject info(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "extra_info");
        o.addProperty("uuid", p.getUniqueId().toString());
        o.addProperty("plugin", name());
        String nick = nick(p);
        // A blank nick counts as none. Like jail and balance, an absent value is omitted from the
        // JSON, not written as null.
        if (nick != null && !nick.isBlank()) o.addProperty("nick", nick);
        o.addProperty("afk", afk(p));
        String jail = jail(p);
        if (jail != null) o.addProperty("jail", jail);
        o.addProperty("god", god(p));
        // Read from Bukkit's allow-flight flag, not from the integration.
        o.addProperty("fly", p.getAllowFlight());
        o.addProperty("muted", muted(p.getUniqueId()));
        String balance = balance(p);
        if (balance != null) o.addProperty("balance", balance);
        JsonArray homes = new JsonArray();
        homes(p).forEach((name, loc) -> {
            JsonObject h = new JsonObject();
            h.addProperty("name", name);
            // Homes whose world is null get "?". Coordinates are block coordinates.
            h.addProperty("world", loc.getWorld() != null ? loc.getWorld().getName() : "?");
            h.addProperty("x", loc.getBlockX());
            h.addProperty("y", loc.getBlockY());
            h.addProperty("z", loc.getBlockZ());
            homes.add(h);
        });
        o.add("homes", homes);
        JsonArray jails = new JsonArray();
        // Lists every known jail, not only the player's.
        jails().forEach(jails::add);
        o.add("jails", jails);
        return o;
    }

    /**
     * Wykrywa zainstalowane pluginy - CMI ma pierwszeństwo przed EssentialsX, gdyby ktoś
     * miał oba. Błąd ładowania adaptera (LinkageError/RuntimeException) wyłącza tylko
     * integrację, a nie cały plugin.
     */
    static @Nullable ServerTools detect(Logger logger) {
        try {
            // Checked first, so this one wins when both are enabled.
            if (Bukkit.getPluginManager().isPluginEnabled("CMI")) return new CmiTools();
            // Neither plugin enabled means no integration, and null is returned.
            if (!Bukkit.getPluginManager().isPluginEnabled("Essentials")) return null;
            return new EssentialsTools();
        } catch (LinkageError | RuntimeException e) {
            logger.warning("Integracja z Essentials/CMI niedostępna: " + e);
            return null;
        }
    }
}
