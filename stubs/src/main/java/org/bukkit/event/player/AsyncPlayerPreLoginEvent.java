// Stand-in for the Paper API type org.bukkit.event.player.AsyncPlayerPreLoginEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerProfile getPlayerProfile() { return profile; }

    public String getName() { return profile.getName(); }

    public UUID getUniqueId() { return profile.getId(); }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * The earlier kick message stays in place, unlike Paper, where allow also resets it to empty.
     */
    public void allow() { this.result = Result.ALLOWED; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
