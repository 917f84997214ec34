// Stand-in for the Paper API type com.destroystokyo.paper.profile.PlayerProfile (GalteVik's stand-in server, not Paper).
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** A plain profile: name, id and properties (the stand-in's own state holder). */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public Set<ProfileProperty> getProperties() { return properties; }

    public boolean hasProperty(String name) { return properties.stream().anyMatch(p -> p.getName().equals(name)); }

    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    public boolean removeProperty(String name) { return properties.removeIf(p -> p.getName().equals(name)); }

    public PlayerProfile copy() {
        PlayerProfile p = new PlayerProfile(id, name);
        p.properties.addAll(properties);
        return p;
    }
}
