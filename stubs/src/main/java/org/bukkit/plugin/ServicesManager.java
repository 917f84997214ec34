// Stand-in for the Paper API type org.bukkit.plugin.ServicesManager (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Registration fires no ServiceRegisterEvent here, unlike Bukkit; unregisterAll likewise
        // fires no ServiceUnregisterEvent.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    public void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.getPlugin() == plugin); }

    /** The provider of the highest priority, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(p -> p.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public Collection<Class<?>> getKnownServices() {
        List<Class<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> p : providers) out.add(p.getService());
        return new ArrayList<>(new LinkedHashSet<>(out));
    }
}
