// Stand-in for the Paper API type org.bukkit.BanList (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.Date;

public interface BanList<T> {
    BanEntry<T> getBanEntry(T target);

    BanEntry<T> addBan(T target, String reason, Date expires, String source);

    boolean isBanned(T target);

    void pardon(T target);
}
