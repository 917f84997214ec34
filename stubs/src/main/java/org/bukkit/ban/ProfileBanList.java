// Stand-in for the Paper API type org.bukkit.ban.ProfileBanList (GalteVik's stand-in server, not Paper).
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

/** Bans by profile id, kept in memory; an expired entry is dropped when looked up (as the server does). */
public class ProfileBanList implements BanList<PlayerProfile> {
    private final Map<UUID, BanEntry<PlayerProfile>> entries = new ConcurrentHashMap<>();

    @Override
    public BanEntry<PlayerProfile> getBanEntry(PlayerProfile target) {
        BanEntry<PlayerProfile> e = entries.get(target.getId());
        if (e != null && e.getExpiration() != null && e.getExpiration().before(new Date())) {
            entries.remove(target.getId());
            return null;
        }
        return e;
    }

    @Override
    public BanEntry<PlayerProfile> addBan(PlayerProfile target, String reason, Date expires, String source) {
        BanEntry<PlayerProfile> e = new BanEntry<>(reason, expires, source);
        entries.put(target.getId(), e);
        return e;
    }

    @Override
    public boolean isBanned(PlayerProfile target) { return getBanEntry(target) != null; }

    @Override
    public void pardon(PlayerProfile target) { entries.remove(target.getId()); }
}
