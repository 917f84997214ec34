// Stand-in for the Paper API type org.bukkit.permissions.PermissionAttachmentInfo (GalteVik's stand-in server, not Paper).
package org.bukkit.permissions;

/** One effective permission of a player: its node and value. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }

    public boolean getValue() { return value; }
}
