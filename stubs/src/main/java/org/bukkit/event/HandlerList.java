// Stand-in for the Paper API type org.bukkit.event.HandlerList (GalteVik's stand-in server, not Paper).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The handlers of one event class, sorted by priority (the stand-in's plug-in manager fills them). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    /** One registered @EventHandler method (or any callback) of a listener. */
    public record Handler(Listener listener, EventPriority priority, boolean ignoreCancelled, Object plugin,
                          java.util.function.Consumer<Event> call) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    public void register(Handler h) {
        List<Handler> l = new ArrayList<>(handlers);
        l.add(h);
        l.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(l);
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    public List<Handler> handlers() { return handlers; }

    public static void unregisterAll(Listener listener) {
        for (HandlerList l : ALL) l.unregister(listener);
    }

    public static void unregisterAll(org.bukkit.plugin.Plugin plugin) {
        for (HandlerList l : ALL) l.handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Stand-in: drops every handler (a new server in the same JVM, e.g. the next test). */
    public static void clearAll() {
        for (HandlerList l : ALL) l.handlers.clear();
    }
}
