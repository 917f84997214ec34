package dev.galtevik.server.api;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/**
 * <p>The GalteVik API facade - the single entry point for building extensions/plugins against GalteVik.</p>
 *
 * <p><b>Soft dependency (entry point)</b> - get the API at runtime. {@link #get()} returns
 * {@code null} when GalteVik is absent, so your plugin keeps working standalone.</p>
 * <pre>{@code
 * GalteVikApi api = GalteVikApi.get();
 * if (api != null) {
 *     // GalteVik is present; integrate (HUDs, GUIs).
 * }
 * }</pre>
 */
public interface GalteVikApi {

    /** This API's version. */
    int API_VERSION = 2;

    /** @return the registered {@code GalteVikApi} implementation, or {@code null} when GalteVik is absent. */
    static @Nullable GalteVikApi get() {
        // The provider is looked up on every call rather than cached, so the result follows the
        // current service registration.
        RegisteredServiceProvider<GalteVikApi> registration =
                Bukkit.getServicesManager().getRegistration(GalteVikApi.class);
        // Returning null instead of throwing lets dependent plugins run when GalteVik is not
        // installed.
        return registration != null ? registration.getProvider() : null;
    }

    /** @return {@code true} if {@code player} is connected with GalteVik installed. */
    boolean hasGalteVik(Player player);

    /** @return the player's GalteVik client version, or {@code null} if GalteVik is not installed. */
    @Nullable String clientVersion(Player player);

    /** @return the ids of all players currently connected with GalteVik. */
    Set<UUID> galtevikPlayers();

    /** Show (or replace, by id) a persistent HUD element on the player's screen. */
    void showHud(Player player, HudElement element);

    /** Remove a HUD element by id. */
    void removeHud(Player player, String id);

    /** Clear all HUD elements previously shown with GalteVik. */
    void clearHud(Player player);

    /** Open an interactive GalteVik panel. */
    void openGui(Player player, Gui gui);

    /** Close any GalteVik panel shown with {@link #openGui}. */
    void closeGui(Player player);

    /** Show a toast notification. */
    void toast(Player player, String title, String message);

    /** @return {@code true} if an economy provider is available. */
    boolean economyAvailable();

    /** @return the player's current balance. */
    double balance(OfflinePlayer player);

    /** Format a money amount. */
    String formatMoney(double amount);
}
