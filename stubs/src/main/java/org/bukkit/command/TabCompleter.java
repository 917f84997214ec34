// Stand-in for the Paper API type org.bukkit.command.TabCompleter (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
