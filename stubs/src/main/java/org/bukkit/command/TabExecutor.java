// Stand-in for the Paper API type org.bukkit.command.TabExecutor (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
