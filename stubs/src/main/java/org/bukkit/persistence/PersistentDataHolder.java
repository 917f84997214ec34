// Stand-in for the Paper API type org.bukkit.persistence.PersistentDataHolder (GalteVik's stand-in server, not Paper).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
