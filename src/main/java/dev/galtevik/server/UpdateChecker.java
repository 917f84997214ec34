/*
 * Checks once whether the version served at updates.url is newer than the running plugin's, logs
 * that, and tells staff about it when they join. start sends an asynchronous HTTP GET whose
 * callback runs off the server thread and only writes the volatile latest field, which onJoin
 * later reads. newer compares versions part by part, and number turns each part into its leading
 * integer.
 */
package dev.galtevik.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/**
 * Sprawdza przy starcie, czy jest nowsza wersja pluginu. updates.url w config.yml (pusty =
 * wyłączone) odpowiada samym numerem najnowszej wersji, np. "1.4.2".
 */
final class UpdateChecker implements Listener {

    private final GalteVikPlugin plugin;
    /** Set from the HTTP thread once a newer version is known; read on join. */
    private volatile @Nullable String latest;

    UpdateChecker(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        String url = plugin.getConfig().getString("updates.url", "").trim();
        // A missing or blank url turns the check off: latest stays null, so onJoin never messages
        // anyone.
        if (url.isEmpty()) return;
        String current = plugin.getPluginMeta().getVersion();
        // A request that takes longer than 8 seconds fails and ends up in the exceptionally branch
        // below.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8)).build();
        HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(r -> {
            String version = r.body().trim();
            // The body is trimmed, so a trailing newline is harmless; a non-200 status or an equal
            // or older version leaves latest null.
            if (r.statusCode() != 200 || !newer(version, current)) return;
            latest = version;
            plugin.getLogger().info("Dostępna jest nowa wersja GalteVik: " + version + " (obecna: " + current + ")");
        }).exceptionally(e -> {
            // Connection errors and timeouts are only logged; returning null ends the chain
            // without rethrowing.
            plugin.getLogger().warning("Nie udało się sprawdzić aktualizacji: " + e.getMessage());
            return null;
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The volatile field is read once into a local, so the null check and the message use the
        // same value.
        String version = latest;
        if (version != null && plugin.has(event.getPlayer(), "galtevik.staff"))
            event.getPlayer().sendMessage(Component.text("[GalteVik] Dostępna jest nowa wersja " + version
                    + " (obecna: " + plugin.getPluginMeta().getVersion() + ")", NamedTextColor.GOLD));
    }

    /** Compares dotted numbers part by part: 1.10 is newer than 1.9; "-SNAPSHOT" and the like are ignored. */
    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\."), b = current.split("\\.");
        // Missing parts count as 0, so "1.4" against "1.4.0" is not newer; "1.10" against "1.9"
        // compares 10 with 9 and returns true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        // Everything from the first non-digit is dropped: "2-SNAPSHOT" gives 2, and "rc1" gives an
        // empty string and so 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
