// Stand-in for the Paper API type org.bukkit.scheduler.BukkitScheduler (GalteVik's stand-in server, not Paper).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the main thread when tick() reaches them; async tasks run on a thread pool (delayed and
 * repeating async tasks are handed to the pool when their tick comes, as Bukkit does).
 */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable run;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, boolean sync, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.sync = sync;
            this.period = period;
            this.due = current + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return plugin; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        void execute() {
            if (cancelled) return;
            try {
                run.run();
            } catch (Throwable t) {
                Bukkit.getServer().log(Level.WARNING, "[" + plugin.getName() + "] Plugin " + plugin.getName()
                        + " generated an exception while executing task " + id, t);
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final List<Task> running = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long current;

    private synchronized Task add(Task t) {
        queue.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, true, 0, -1)); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, true, delay, -1)); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, true, delay, Math.max(1, period)));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, false, 0, -1);
        // Bukkit queues an async task until the next tick before handing it to its executor; this
        // stub submits it to the pool at once.
        async(t);
        return t;
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, false, delay, Math.max(1, period)));
    }

    private void async(Task t) {
        running.add(t);
        pool.execute(() -> {
            try {
                t.execute();
            } finally {
                running.remove(t);
            }
        });
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            queue.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
        }
        running.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
    }

    /** Stand-in: the main thread's tick count. */
    public long currentTick() { return current; }

    /** Stand-in: one tick of the main thread: runs the sync tasks that are due, hands due async ones to the pool. */
    public void tick() {
        current++;
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            while (!queue.isEmpty() && queue.peek().due <= current) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.execute();
            else async(t);
            if (t.period > 0 && !t.cancelled) {
                t.due = current + t.period;
                add(t);
            }
        }
    }

    /** Stand-in: stops the async pool (server stop). */
    public void shutdown() { pool.shutdownNow(); }
}
