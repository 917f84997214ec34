// Stand-in for the Paper API type org.bukkit.Bukkit (GalteVik's stand-in server, not Paper).
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Stand-in: the host sets the running server (a new one replaces the old, e.g. the next test). */
    public static void setServer(Server s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }

    public static <B extends BanList<?>> B getBanList(BanListType<B> type) { return server.getBanList(type); }

    public static int broadcast(Component message) { return server.broadcast(message); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static void shutdown() { server.shutdown(); }

    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static String getMotd() { return server.getMotd(); }
}
