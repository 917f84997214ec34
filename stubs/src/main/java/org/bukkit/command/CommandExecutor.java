// Stand-in for the Paper API type org.bukkit.command.CommandExecutor (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
