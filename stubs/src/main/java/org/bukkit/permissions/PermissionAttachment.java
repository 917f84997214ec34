// Stand-in for the Paper API type org.bukkit.permissions.PermissionAttachment (GalteVik's stand-in server, not Paper).
package org.bukkit.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Permissions a plug-in sets on a player; they take part in the player's hasPermission. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Player player;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public PermissionAttachment(Plugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public Plugin getPlugin() { return plugin; }

    public Map<String, Boolean> getPermissions() { return permissions; }

    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(java.util.Locale.ROOT), value); }

    public void unsetPermission(String name) { permissions.remove(name.toLowerCase(java.util.Locale.ROOT)); }

    public boolean remove() { return player.removeAttachment(this); }
}
