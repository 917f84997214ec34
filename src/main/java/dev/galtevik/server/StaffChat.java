/*
 * Runs a staff-only chat channel. Text from /sc, from players who toggled their normal chat into
 * the channel, and from other callers of broadcast is trimmed and stored in a bounded history with
 * increasing ids. Each message is shown to online players holding the permission and logged to the
 * console. history returns entries newer than a given id plus the online permission holders. The
 * toggle set is per player and cleared on quit; broadcast and history share the instance lock for
 * the deque and the id counter.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jspecify.annotations.NonNull;

/**
 * Czat administracji - kanał widoczny tylko dla graczy z uprawnieniem galtevik.staffchat
 * i w konsoli. /sc <wiadomość> wysyła, /sc bez argumentu przełącza, czy zwykły czat
 * gracza trafia na kanał administracji. Ostatnie 200 wiadomości jest trzymane w pamięci
 * jako historia dla launchera.
 */
final class StaffChat implements Listener, CommandExecutor {
    static final String PERMISSION = "galtevik.staffchat";
    /**
     * Maximum number of history entries kept; the oldest are dropped first.
     */
    private static final int LIMIT = 200;

    private final GalteVikPlugin plugin;

    /**
     * id counts up from 1 and is the cursor for history; source "launcher" adds a marker to the
     * in-game line.
     */
    record Line(long id, long at, String name, String text, String source) {
    }

    /**
     * UUIDs whose ordinary chat goes to the channel; a concurrent set because onChat reads it from
     * the async chat thread.
     */
    private final Set<UUID> toggled = ConcurrentHashMap.newKeySet();
    /**
     * Only touched while holding the instance lock.
     */
    private final Deque<Line> lines = new ArrayDeque<>();
    private long nextId = 1;

    StaffChat(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Whitespace-only text is ignored; stripped text over 256 characters is cut to 256. source
     * must not be null because of the equals call below.
     */
    void broadcast(String name, String text, String source) {
        String clean = text.strip();
        if (clean.isEmpty()) {
            return;
        }
        if (clean.length() > 256) {
            clean = clean.substring(0, 256);
        }
        // Ids are assigned under the lock, so history sees them in order. After the 201st message,
        // id 1 is gone.
        synchronized (this) {
            lines.addLast(new Line(nextId++, System.currentTimeMillis(), name, clean, source));
            while (lines.size() > LIMIT) {
                lines.removeFirst();
            }
        }
        Component msg = Component.text("[Administracja] ", NamedTextColor.RED)
                .append(Component.text(name + (source.equals("launcher") ? " (launcher)" : ""), NamedTextColor.WHITE))
                .append(Component.text(": " + clean, NamedTextColor.GRAY));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.has(p, PERMISSION)) {
                p.sendMessage(msg);
            }
        }
        plugin.getLogger().info("[Administracja] " + name + ": " + clean);
    }

    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command,
                             @NonNull String label, String @NonNull [] args) {
        // Only players are permission-checked; the console and other senders pass.
        if (sender instanceof Player p && !plugin.has(p, PERMISSION)) {
            sender.sendMessage(Component.text("Brak uprawnienia " + PERMISSION, NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player p) {
                // add returns true when the UUID was absent, so the toggle turns on. If it was
                // present, add returns false and remove returns true, so on becomes false.
                boolean on = toggled.add(p.getUniqueId()) || !toggled.remove(p.getUniqueId());
                p.sendMessage(Component.text(on
                                ? "Czat administracji WŁĄCZONY - wszystko, co piszesz, widzi tylko administracja (/sc wyłącza)"
                                : "Czat administracji wyłączony - piszesz na czacie ogólnym",
                        on ? NamedTextColor.RED : NamedTextColor.GRAY));
                return true;
            }
            sender.sendMessage(Component.text("Użycie: /sc <wiadomość>", NamedTextColor.GRAY));
            return true;
        }
        // Non-player senders appear as "Konsola"; the arguments are rejoined with single spaces.
        broadcast(sender instanceof Player p ? p.getName() : "Konsola", String.join(" ", args), "game");
        return true;
    }

    /**
     * LOWEST priority runs before other handlers. ignoreCancelled skips messages already
     * cancelled, and cancelling here keeps redirected text out of public chat.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player p = event.getPlayer();
        if (!toggled.contains(p.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        // The message is flattened to plain text on the async thread, and broadcast then runs on
        // the main server thread.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getScheduler().runTask(plugin, () -> broadcast(p.getName(), text, "game"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The toggle does not survive a reconnect.
        toggled.remove(event.getPlayer().getUniqueId());
    }

    /** Odpowiedź dla launchera: wiadomości z id > after + gracze online z uprawnieniem. */
    synchronized JsonObject history(long after) {
        // after=0 returns the whole retained history; a client passing its last seen id gets only
        // newer lines. There is no signal if lines older than the retained 200 were missed.
        JsonObject out = new JsonObject();
        out.addProperty("t", "staffchat");
        JsonArray arr = new JsonArray();
        for (Line l : lines) {
            if (l.id() <= after) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id());
            o.addProperty("at", l.at());
            o.addProperty("name", l.name());
            o.addProperty("text", l.text());
            o.addProperty("source", l.source());
            arr.add(o);
        }
        out.add("messages", arr);
        JsonArray online = new JsonArray();
        // Always reflects the players online now, not those present when each message was sent.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.has(p, PERMISSION)) {
                online.add(p.getName());
            }
        }
        out.add("online", online);
        return out;
    }
}
