// Stand-in for the Paper API type org.bukkit.command.Command (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

import java.util.List;

/**
 * All four values are final here; Bukkit's Command lets setters change them.
 */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        this.aliases = aliases;
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public String getUsage() { return usage; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
