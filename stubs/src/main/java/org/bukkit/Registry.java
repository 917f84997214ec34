// Stand-in for the Paper API type org.bukkit.Registry (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.Arrays;
import org.bukkit.attribute.Attribute;

/** Looks game types up by key; null when unknown. */
public interface Registry<T> {
    Registry<Attribute> ATTRIBUTE = key -> Arrays.stream(Attribute.values()).filter(a -> a.getKey().equals(key)).findFirst().orElse(null);
    Registry<Material> MATERIAL = key -> Arrays.stream(Material.values()).filter(m -> m.getKey().equals(key)).findFirst().orElse(null);

    T get(NamespacedKey key);
}
