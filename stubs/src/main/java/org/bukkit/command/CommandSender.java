// Stand-in for the Paper API type org.bukkit.command.CommandSender (GalteVik's stand-in server, not Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    @Override
    void sendMessage(Component message);

    default void sendMessage(String message) { sendMessage(Component.text(message)); }

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    default Server getServer() { return org.bukkit.Bukkit.getServer(); }
}
