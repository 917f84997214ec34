// Stand-in for the WorldGuard API type com.sk89q.worldguard.domains.DefaultDomain (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.domains;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Owners or members of a region: players by UUID, legacy player names and groups (names lower-case). */
public class DefaultDomain {
    private final Set<UUID> uniqueIds = ConcurrentHashMap.newKeySet();
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private final Set<String> groups = ConcurrentHashMap.newKeySet();

    public void addPlayer(UUID uuid) {
        uniqueIds.add(uuid);
    }

    public void addPlayer(String name) {
        players.add(name.trim().toLowerCase(Locale.ROOT));
    }

    public void addGroup(String group) {
        groups.add(group.trim().toLowerCase(Locale.ROOT));
    }

    public void removePlayer(UUID uuid) {
        uniqueIds.remove(uuid);
    }

    public void removePlayer(String name) {
        players.remove(name.trim().toLowerCase(Locale.ROOT));
    }

    public void removeGroup(String group) {
        groups.remove(group.trim().toLowerCase(Locale.ROOT));
    }

    public Set<UUID> getUniqueIds() {
        return Set.copyOf(uniqueIds);
    }

    public Set<String> getPlayers() {
        return Set.copyOf(players);
    }

    public Set<String> getGroups() {
        return Set.copyOf(groups);
    }

    public int size() {
        return uniqueIds.size() + players.size() + groups.size();
    }
}
