/*
 * Runs a one-second timer that drives daily and manual restarts and rotating broadcast
 * announcements. start reads the config and must run once to begin ticking. Each tick takes the
 * nearest restart and, within the largest warning window, updates a boss bar countdown and
 * broadcasts warnings. At zero it kicks everyone and shuts the server down. manualRestart, due and
 * lastRestart carry the target across ticks so that each restart fires once and an overdue one is
 * not skipped.
 */
package dev.galtevik.server;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Harmonogram restartów i komunikaty. Zaplanowany restart liczy do czasu
 * i po nim kickuje graczy oraz zamyka serwer.
 */
final class Scheduler {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final GalteVikPlugin plugin;
    private final List<LocalTime> restarts = new ArrayList<>();
    private final List<Integer> warnMinutes = new ArrayList<>();
    private @Nullable LocalDateTime manualRestart, lastRestart, due;
    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
    private boolean barShown;
    private int announcementIndex;
    private long nextAnnouncement;

    Scheduler(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        FileConfiguration cfg = plugin.getConfig();
        for (String s : cfg.getStringList("scheduler.restarts")) {
            try {
                // Single-digit hours are padded, so "6:00" is parsed as "06:00". Invalid entries
                // are logged and skipped.
                restarts.add(LocalTime.parse(s.length() == 4 ? "0" + s : s));
            } catch (DateTimeParseException e) {
                plugin.getLogger().warning("Harmonogram: zła godzina restartu \"" + s + "\" (użyj HH:mm)");
            }
        }
        warnMinutes.addAll(cfg.getIntegerList("scheduler.warn-minutes"));
        if (warnMinutes.isEmpty()) warnMinutes.addAll(List.of(15, 10, 5, 1));

        int interval = cfg.getInt("scheduler.announcements.interval-minutes", 0);
        // The first announcement is delayed by one interval. If the interval is 0 here,
        // nextAnnouncement stays 0, so one set later fires on the next tick.
        if (interval > 0) nextAnnouncement = System.currentTimeMillis() + interval * 60_000L;

        if (!restarts.isEmpty())
            plugin.getLogger().info("Harmonogram: restarty o " + restarts);
        // 20 ticks is one second at the normal tick rate, matching the per-second countdown in
        // tick.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /** Planuje restart za [minutes]; 0 lub mniej anuluje ręczny restart. */
    void scheduleRestart(int minutes) {
        // Clearing lastRestart keeps a new target from being suppressed by an earlier restart
        // time.
        this.manualRestart = minutes > 0 ? LocalDateTime.now().plusMinutes(minutes) : null;
        this.lastRestart = null;
        if (manualRestart == null) hideBar(); else plugin.discord().restart("Restart za " + minutes + " min", false);
    }

    @Nullable LocalDateTime nextRestart() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime best = manualRestart;
        for (LocalTime t : restarts) {
            LocalDateTime at = now.toLocalDate().atTime(t);
            // A time already passed today moves to tomorrow; at 23:50, a 04:00 restart targets the
            // next day's 04:00.
            if (!at.isAfter(now)) at = at.plusDays(1);
            if (best == null || at.isBefore(best)) best = at;
        }
        return best;
    }

    private void tick() {
        announcements();

        LocalDateTime next = nextRestart();
        // A restart time that passed between two ticks (a lagging server) is still due, not
        // skipped for tomorrow's.
        if (due != null && !due.isAfter(LocalDateTime.now()) && !due.equals(lastRestart)) next = due;
        due = next;
        if (next == null) { hideBar(); return; }
        // getSeconds drops the fraction, so the last tick before the target reads 0. An overdue
        // restart reads negative.
        long seconds = Duration.between(LocalDateTime.now(), next).getSeconds();
        // The largest warning minute sets the countdown window; with the default list it is 15,
        // i.e. 900 seconds.
        int maxWarn = warnMinutes.stream().max(Integer::compare).orElse(15);

        if (seconds > maxWarn * 60L) { hideBar(); return; }

        // Minutes and seconds of the remaining time; 450 seconds shows "7:30" with bar progress
        // 0.5 in a 900-second window.
        String time = String.format("%d:%02d", seconds / 60, seconds % 60);
        bar.name(LEGACY.deserialize(plugin.getConfig().getString("scheduler.bar-text",
                "&dRestart serwera za &f{time}").replace("{time}", time)));
        bar.progress(Math.max(0f, Math.min(1f, seconds / (float) (maxWarn * 60L))));
        bar.color(seconds <= 60 ? BossBar.Color.RED : seconds <= 300 ? BossBar.Color.YELLOW : BossBar.Color.PURPLE);
        for (Player p : Bukkit.getOnlinePlayers()) p.showBossBar(bar);
        barShown = true;

        // A minute warning fires only on the exact second a configured minute is reached; 300
        // seconds broadcasts "5 min".
        boolean minuteWarn = seconds % 60 == 0 && warnMinutes.contains((int) (seconds / 60));
        boolean secondWarn = seconds == 30 || (seconds <= 10 && seconds > 0);
        if (minuteWarn || secondWarn) {
            String text = seconds >= 60 ? (seconds / 60) + " min" : seconds + " s";
            Bukkit.broadcast(LEGACY.deserialize(plugin.getConfig().getString("scheduler.warn-text",
                    "&d[GalteVik] &fRestart serwera za &e{time}").replace("{time}", text)));
        }
        // Once the target is reached, or overdue and still held through due, the restart runs.
        if (seconds <= 0) restartNow(next);
    }

    private void restartNow(LocalDateTime at) {
        // tick keeps calling this until shutdown, so lastRestart makes each restart time fire once.
        if (at.equals(lastRestart)) return;
        lastRestart = at;
        manualRestart = null;
        hideBar();
        Component reason = LEGACY.deserialize(plugin.getConfig().getString("scheduler.restart-message",
                "&dRestart serwera\n&7Wróć za chwilę"));
        for (Player p : Bukkit.getOnlinePlayers()) p.kick(reason);
        plugin.getLogger().info("Harmonogram: restart serwera");
        plugin.discord().restart("Serwer restartuje się teraz", true);
        // Shutdown waits 20 ticks, giving the kicks and the discord notice a moment before the
        // server stops.
        Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
    }

    private void hideBar() {
        if (!barShown) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
        barShown = false;
    }

    private void announcements() {
        // Config is re-read every tick, so interval and message changes take effect after a config
        // reload.
        int interval = plugin.getConfig().getInt("scheduler.announcements.interval-minutes", 0);
        List<String> messages = plugin.getConfig().getStringList("scheduler.announcements.messages");
        if (interval <= 0 || messages.isEmpty() || System.currentTimeMillis() < nextAnnouncement) return;
        nextAnnouncement = System.currentTimeMillis() + interval * 60_000L;
        // Messages rotate in order; with 3 messages, index 4 shows the second one.
        String msg = messages.get(announcementIndex++ % messages.size());
        Bukkit.broadcast(LEGACY.deserialize(msg));
    }

    void stop() {
        // Removes the boss bar from online players if it is currently shown.
        hideBar();
    }
}
