/*
 * Answers verification pings for the public server listing. expect stores a hex token with a
 * two-minute expiry. onPing takes the first label of the virtual host the client connected through
 * and, if it is a live token, puts the token into the MOTD. result turns the outcome reported in a
 * JSON message into a status string and logs it, and status() returns the latest one through a
 * volatile field.
 */
package dev.galtevik.server;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

/**
 * Weryfikacja adresu serwera dla publicznej listy: ping, którego virtual host
 * zaczyna się od oczekiwanego tokenu, dostaje ten token w MOTD.
 */
final class ListingVerify implements Listener {
    private final GalteVikPlugin plugin;
    /**
     * Maps each token to its expiry time in epoch milliseconds.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private volatile @Nullable String status;

    ListingVerify(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    /** Zapamiętuje token weryfikacji ważny 2 minuty; przy okazji usuwa wygasłe. */
    void expect(String token) {
        long now = System.currentTimeMillis();
        // Expired tokens are purged only here, so onPing also checks the expiry itself.
        tokens.values().removeIf(until -> until < now);
        // Only 8 to 32 lowercase hex characters are stored, so "ab12cd34" is accepted and
        // "AB12CD34" is ignored. The purge above has still run in either case.
        if (token.matches("[0-9a-f]{8,32}")) {
            tokens.put(token, now + 120_000);
        }
    }

    /**
     * HIGHEST runs after the lower priorities, so this MOTD replaces one set by those listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(PaperServerListPingEvent e) {
        // Skips the host parsing when no verification is pending.
        if (tokens.isEmpty()) {
            return;
        }
        // Token przychodzi jako pierwsza etykieta virtual hosta: <token>.<adres>.
        InetSocketAddress host = e.getClient().getVirtualHost();
        if (host == null) {
            return;
        }
        // Lowercasing lets a host label sent in capitals still match the stored lowercase tokens.
        String name = host.getHostString().toLowerCase(Locale.ROOT);
        int dot = name.indexOf('.');
        // With no dot, or a dot in first position, the whole host name is tried as the token.
        String token = dot > 0 ? name.substring(0, dot) : name;
        Long until = tokens.get(token);
        // A token past its expiry that has not been purged yet is ignored here.
        if (until != null && until >= System.currentTimeMillis()) {
            e.motd(Component.text("galtevik-verify " + token));
        }
    }

    /** Wynik weryfikacji adresu. */
    void result(JsonObject msg) {
        // Missing fields count as not confirmed and as empty strings in the messages below.
        boolean ok = msg.has("ok") && msg.get("ok").getAsBoolean();
        String address = msg.has("address") ? msg.get("address").getAsString() : "";
        if (ok) {
            status = "Adres " + address + " potwierdzony - serwer jest na publicznej liście GalteVik";
            plugin.getLogger().info(status);
            return;
        }
        String reason = msg.has("reason") ? msg.get("reason").getAsString() : "";
        String txtName = msg.has("txtName") ? msg.get("txtName").getAsString() : "";
        String txtValue = msg.has("txtValue") ? msg.get("txtValue").getAsString() : "";
        // The reason is shown as sent. An empty reason gives empty parentheses.
        status = "Adres " + address + " niepotwierdzony (" + reason + ") - serwer nie jest na publicznej liście";
        plugin.getLogger().warning(status);
        plugin.getLogger().warning("Sprawdź network.public-listing.address w config.yml. Serwer za proxy (Velocity / BungeeCord)? Dodaj w DNS rekord TXT "
                + txtName + " o treści " + txtValue + " - sprawdzimy go za ok. 10 minut.");
    }

    /** Ostatni status weryfikacji (null, dopóki nie było wyniku). */
    @Nullable String status() {
        return status;
    }
}
