/*
 * Keeps an in-memory buffer of the latest game chat, join, quit and death events and serves it,
 * with the visible online list, to launcher admins through handle. Bukkit listeners feed add,
 * which assigns increasing ids, keeps only the newest 300 and forwards chat and launcher lines to
 * ChatLog for long-term storage. chat_search requests go straight to ChatLog. Clients poll
 * incrementally by sending the last id they saw as after.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.Deque;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Podgląd czatu serwera i akcje na czacie:
 *  - bufor ostatnich zdarzeń (chat, wejście, wyjście, śmierć); wejść
 *    i wyjść graczy w vanish nie zapisuje;
 *  - czat wewnętrzny: wiadomość launcherowa trafia na wspólny czat gry
 *    (prefiks [Launcher]) i do bufora oznaczona kind=launcher.
 * Protokół: chat / chat_history / chat_search / chat_send.
 */
final class ChatService implements Listener {

    /**
     * Capacity of the buffer: the 301st add drops the oldest line.
     */
    private static final int LIMIT = 300;
    private static final PlainTextComponentSerializer PLAIN =
            PlainTextComponentSerializer.plainText();

    /**
     * id grows by one on each add and is never reused, so it orders lines even when two share the
     * same millisecond.
     */
    private record Line(long id, long at, String kind, String name, String text) {}

    private final GalteVikPlugin plugin;
    private final Deque<Line> lines = new ArrayDeque<>();
    private long nextId = 1;
    private final ChatLog log;

    ChatService(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.log = new ChatLog(plugin);
    }

    /**
     * Synchronized because AsyncChatEvent calls this off the main thread, while the other events
     * and history run on the main thread.
     */
    private synchronized void add(String kind, String name, String text) {
        lines.addLast(new Line(nextId++, System.currentTimeMillis(), kind, name, text));
        while (lines.size() > LIMIT) lines.removeFirst();
        // Do stałej historii: tylko czat gry i czat launchera.
        if (kind.equals("chat") || kind.equals("launcher")) log.record(kind, name, text);
    }

    /**
     * MONITOR with ignoreCancelled records only messages that survived other handlers, stored as
     * the plain-text form of the final component.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        add("chat", event.getPlayer().getName(), PLAIN.serialize(event.message()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.isVanished(event.getPlayer())) add("join", event.getPlayer().getName(), "");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!plugin.isVanished(event.getPlayer())) add("quit", event.getPlayer().getName(), "");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Component death = event.deathMessage();
        // A null death message means none is shown, so nothing is buffered.
        if (death != null) add("death", event.getPlayer().getName(), PLAIN.serialize(death));
    }

    void handle(LuckPermsPanel.Admin admin, String type, JsonObject msg) {
        switch (type) {
            // after defaults to 0, which returns the whole buffer because ids start at 1.
            case "chat_history" -> admin.send(history(msg.has("after") ? msg.get("after").getAsLong() : 0));
            case "chat_search" -> {
                long now = System.currentTimeMillis();
                // Missing bounds default to the last seven days: from = now - 604,800,000 ms and
                // to = now.
                long from = msg.has("from") ? msg.get("from").getAsLong() : now - 7L * 86_400_000L;
                long to = msg.has("to") ? msg.get("to").getAsLong() : now;
                log.search(msg.has("q") ? msg.get("q").getAsString() : "",
                        msg.has("player") ? msg.get("player").getAsString() : "",
                        from, to, admin::send);
            }
            case "chat_send" -> {
                String text = msg.has("text") ? msg.get("text").getAsString().strip() : "";
                if (text.isEmpty() || text.length() > 256) return;
                // Removes a " (launcher)" marker from the admin name, so game chat, the buffer and
                // the log show the bare name.
                String name = admin.name().replace(" (launcher)", "");
                // Na wspólny czat gry.
                Bukkit.broadcast(Component.text("[Launcher] ", NamedTextColor.LIGHT_PURPLE)
                        .append(Component.text(name, NamedTextColor.WHITE))
                        .append(Component.text(": " + text, NamedTextColor.GRAY)));
                add("launcher", name, text);
                plugin.getLogger().info("[Launcher] " + name + ": " + text);
                // The reply carries the refreshed history, so the sender sees its own line without
                // a separate poll.
                admin.send(history(msg.has("after") ? msg.get("after").getAsLong() : 0));
            }
            default -> { }
        }
    }

    private synchronized JsonObject history(long after) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "chat");
        JsonArray arr = new JsonArray();
        for (Line l : lines) {
            // Skips lines the client already has; with after=5 and ids 3 to 8 in the buffer, only
            // 6, 7 and 8 are sent.
            if (l.id() <= after) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id());
            o.addProperty("at", l.at());
            o.addProperty("kind", l.kind());
            o.addProperty("name", l.name());
            o.addProperty("text", l.text());
            arr.add(o);
        }
        out.add("messages", arr);
        JsonArray online = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Vanished players are left out, matching the join and quit lines that are skipped for
            // them.
            if (!plugin.isVanished(p)) online.add(p.getName());
        }
        out.add("online", online);
        return out;
    }
}
