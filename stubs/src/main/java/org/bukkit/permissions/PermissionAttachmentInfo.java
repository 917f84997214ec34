// Stand-in for the Paper API type org.bukkit.permissions.PermissionAttachmentInfo (GalteVik's stand-in server, not Paper).
package org.bukkit.permissions;

/** One effective permission of a player: its node, value and the attachment that set it (null for the perm line). */
public class PermissionAttachmentInfo {
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, PermissionAttachment attachment, boolean value) {
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public String getPermission() { return permission; }

    public PermissionAttachment getAttachment() { return attachment; }

    public boolean getValue() { return value; }
}
