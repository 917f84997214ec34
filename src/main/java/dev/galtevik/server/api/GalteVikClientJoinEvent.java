package dev.galtevik.server.api;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jspecify.annotations.NonNull;

/**
 * Fired when a player connects to the server <b>with GalteVik installed</b>.
 *
 * <pre>{@code
 * @EventHandler
 * public void onJoin(GalteVikClientJoinEvent e) {
 *     Player p = e.getPlayer();
 *     api.showHud(p, hud(p));
 * }
 * }</pre>
 */
public final class GalteVikClientJoinEvent extends PlayerEvent {

    /**
     * Bukkit expects one static HandlerList shared by every instance of this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String clientVersion;

    public GalteVikClientJoinEvent(Player player, String clientVersion) {
        super(player);
        this.clientVersion = clientVersion;
    }

    /** @return the GalteVik client version the player is running. */
    public String clientVersion() {
        return clientVersion;
    }

    @Override
    public @NonNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method reflectively when registering listeners for this event,
     * so it must stay public and static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
