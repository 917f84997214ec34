// Stand-in for the Paper API type org.bukkit.command.ConsoleCommandSender (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The server console: every permission; messages become plain log lines. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(Component message) {
        getServer().log(java.util.logging.Level.INFO, PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isOp() { return true; }
}
