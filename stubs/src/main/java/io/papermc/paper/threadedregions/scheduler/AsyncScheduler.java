// Stand-in for the Paper API type io.papermc.paper.threadedregions.scheduler.AsyncScheduler (GalteVik's stand-in server, not Paper).
package io.papermc.paper.threadedregions.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Wall-clock async tasks, independent of ticks. */
public class AsyncScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Paper Async Scheduler");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        ScheduledFuture<?> future;
        volatile boolean cancelled;

        Task(Plugin plugin) { this.plugin = plugin; }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public boolean isCancelled() { return cancelled; }

        /**
         * Returns nothing in this stub, unlike Paper, where cancel() reports a
         * ScheduledTask.CancelledState.
         */
        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
            tasks.remove(this);
        }

        Runnable body(Consumer<ScheduledTask> task) {
            return () -> {
                try {
                    task.accept(this);
                } catch (Throwable t) {
                    Bukkit.getServer().log(Level.WARNING, "[" + plugin.getName() + "] Async task failed", t);
                }
            };
        }
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        Task t = new Task(plugin);
        tasks.add(t);
        t.future = pool.scheduleAtFixedRate(t.body(task), initialDelay, period, unit);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
    }

    /** Stand-in: server stop. */
    public void shutdown() { pool.shutdownNow(); }
}
