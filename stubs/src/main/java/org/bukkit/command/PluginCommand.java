// Stand-in for the Paper API type org.bukkit.command.PluginCommand (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** A command declared in plugin.yml; runs its executor (the plug-in itself by default). */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name, aliases, permission, usage);
        this.owner = owner;
        this.executor = (JavaPlugin) owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (JavaPlugin) owner : executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner makes this return false here, where Bukkit's PluginCommand throws a
        // CommandException.
        if (!owner.isEnabled()) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.",
                    NamedTextColor.RED));
            return true;
        }
        // An executor's exception propagates as is; Bukkit wraps it in a CommandException.
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
}
