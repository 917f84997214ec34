// Stand-in for the Paper API type org.bukkit.plugin.PluginManager (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded plug-ins by name, and event dispatch to @EventHandler methods by priority. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Plugin> order = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /** Stand-in: adds a created plug-in (enabled later by enablePlugin). */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        order.add(plugin);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        Bukkit.getServer().log(Level.INFO, "[" + plugin.getName() + "] Enabling " + plugin.getName() + " v"
                + plugin.getPluginMeta().getVersion());
        // No PluginEnableEvent is fired after enabling, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            Bukkit.getServer().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        Bukkit.getServer().log(Level.INFO, "[" + plugin.getName() + "] Disabling " + plugin.getName() + " v"
                + plugin.getPluginMeta().getVersion());
        // No PluginDisableEvent is fired before disabling, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            Bukkit.getServer().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        List<Plugin> l = new ArrayList<>(order);
        java.util.Collections.reverse(l);
        for (Plugin p : l) disablePlugin(p);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                // Bridge and synthetic methods are not skipped, and a plug-in that is not enabled
                // may still register, unlike Bukkit, which skips such methods and throws for a
                // plug-in that is not enabled.
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                Class<?> type = m.getParameterTypes()[0];
                m.setAccessible(true);
                handlerList(type).register(new HandlerList.Handler(listener, eh.priority(), eh.ignoreCancelled(), plugin, e -> {
                    if (!type.isInstance(e)) return;
                    try {
                        m.invoke(listener, e);
                    } catch (InvocationTargetException x) {
                        Bukkit.getServer().log(Level.SEVERE, "Could not pass event " + e.getEventName() + " to "
                                + plugin.getName(), x.getCause());
                    } catch (IllegalAccessException x) {
                        throw new IllegalStateException(x);
                    }
                }));
            }
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + type.getName());
    }

    public void callEvent(Event event) {
        for (HandlerList.Handler h : event.getHandlers().handlers()) {
            // Handlers of disabled plug-ins still run here, while Bukkit skips any handler whose
            // plug-in is not enabled.
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            h.call().accept(event);
        }
    }
}
