// Stand-in for the EssentialsX API type com.earth2me.essentials.User (GalteVik's stand-in server, not EssentialsX).
package com.earth2me.essentials;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/** One player's Essentials data, kept in memory. */
public class User {
    final UUID uuid;
    boolean muted;
    String nickname;
    boolean afk;
    boolean jailed;
    String jail;
    boolean godMode;
    BigDecimal money = BigDecimal.ZERO;
    final Map<String, Location> homes = new LinkedHashMap<>();

    User(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isMuted() { return muted; }

    public String getNickname() { return nickname; }

    public boolean isAfk() { return afk; }

    public boolean isJailed() { return jailed; }

    public String getJail() { return jail; }

    public boolean isGodModeEnabled() { return godMode; }

    public BigDecimal getMoney() { return money; }

    /** Home names in the order they were set. */
    public List<String> getHomes() { return List.copyOf(homes.keySet()); }

    public Location getHome(String name) throws Exception { return homes.get(name); }
}
