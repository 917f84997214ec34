// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.managers.RegionManager (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.FlagContext;
import com.sk89q.worldguard.protection.flags.InvalidFlagFormat;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * One world's regions by lower-case id. With a file (WorldGuard's regions.yml layout) it reads the saved regions
 * when made, and saveChanges writes them all; without one they live in memory only.
 */
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();
    private final Path file;

    /** Stand-in: the manager over this file (null: in memory only). */
    public RegionManager(Path file) {
        this.file = file;
        if (file != null && Files.isRegularFile(file)) load();
    }

    public ProtectedRegion getRegion(String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean hasRegion(String id) {
        return regions.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /** Adds the region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The removed regions (empty if there was none). */
    public Set<ProtectedRegion> removeRegion(String id) {
        // Unlike WorldGuard, whose removeRegion(id) also unsets the parent of the removed region's
        // children, this stub removes only the one region, so any child keeps the removed region
        // as its parent.
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    /** The regions containing the position. */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        return new ApplicableRegionSet(regions.values().stream()
                .filter(r -> r.contains(position))
                .collect(Collectors.toSet()));
    }

    /** The regions whose bounding boxes overlap the given region's. */
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion area) {
        BlockVector3 a1 = area.getMinimumPoint(), a2 = area.getMaximumPoint();
        return new ApplicableRegionSet(regions.values().stream()
                .filter(r -> {
                    BlockVector3 b1 = r.getMinimumPoint(), b2 = r.getMaximumPoint();
                    return b1.x() <= a2.x() && a1.x() <= b2.x() && b1.y() <= a2.y() && a1.y() <= b2.y()
                            && b1.z() <= a2.z() && a1.z() <= b2.z();
                })
                .collect(Collectors.toSet()));
    }

    /**
     * WorldGuard's saveChanges declares the checked StorageException; this one throws
     * UncheckedIOException when the file cannot be written, and does nothing when the manager has
     * no file.
     */
    public void saveChanges() {
        if (file == null) return;
        Map<String, Object> all = new TreeMap<>();
        for (ProtectedRegion r : regions.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (r instanceof ProtectedPolygonalRegion) {
                m.put("type", "poly2d");
                m.put("min-y", r.getMinimumPoint().y());
                m.put("max-y", r.getMaximumPoint().y());
                m.put("points", r.getPoints().stream().map(p -> new TreeMap<>(Map.of("x", p.x(), "z", p.z()))).toList());
            } else {
                m.put("type", "cuboid");
                m.put("min", xyz(r.getMinimumPoint()));
                m.put("max", xyz(r.getMaximumPoint()));
            }
            m.put("priority", r.getPriority());
            if (r.getParent() != null) m.put("parent", r.getParent().getId());
            m.put("owners", domain(r.getOwners()));
            m.put("members", domain(r.getMembers()));
            Map<String, Object> flags = new TreeMap<>();
            r.getFlags().forEach((f, v) -> flags.put(f.getName(),
                    v instanceof StateFlag.State s ? s.name().toLowerCase(Locale.ROOT) : v));
            m.put("flags", flags);
            all.put(r.getId(), m);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDereferenceAliases(true);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Yaml(options).dump(Map.of("regions", all)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        Map<String, Object> yaml;
        try {
            yaml = new Yaml().load(Files.readString(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<ProtectedRegion, String> parents = new HashMap<>();
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("regions", Map.of())).forEach((id, m) -> {
            ProtectedRegion r = "poly2d".equals(m.get("type"))
                    ? new ProtectedPolygonalRegion(id, ((List<Map<String, Integer>>) m.get("points")).stream()
                            .map(p -> BlockVector2.at(p.get("x"), p.get("z"))).toList(),
                            (Integer) m.get("min-y"), (Integer) m.get("max-y"))
                    : new ProtectedCuboidRegion(id, vec(m.get("min")), vec(m.get("max")));
            r.setPriority((Integer) m.getOrDefault("priority", 0));
            domain(r.getOwners(), m.get("owners"));
            domain(r.getMembers(), m.get("members"));
            ((Map<String, Object>) m.getOrDefault("flags", Map.of())).forEach((name, value) -> {
                Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(name);
                if (flag != null) setFlag(r, flag, String.valueOf(value));
            });
            if (m.get("parent") instanceof String parent) parents.put(r, parent);
            addRegion(r);
        });
        parents.forEach((r, parent) -> r.setParent(getRegion(parent)));
    }

    private static <T> void setFlag(ProtectedRegion r, Flag<T> flag, String value) {
        try {
            r.setFlag(flag, flag.parseInput(FlagContext.create().setInput(value).build()));
        } catch (InvalidFlagFormat e) {
            // a value this flag cannot read is left out, as WorldGuard does
        }
    }

    private static Map<String, Integer> xyz(BlockVector3 v) {
        return new TreeMap<>(Map.of("x", v.x(), "y", v.y(), "z", v.z()));
    }

    @SuppressWarnings("unchecked")
    private static BlockVector3 vec(Object o) {
        Map<String, Integer> m = (Map<String, Integer>) o;
        return BlockVector3.at(m.get("x"), m.get("y"), m.get("z"));
    }

    private static Map<String, Object> domain(DefaultDomain d) {
        return new TreeMap<>(Map.of("unique-ids", d.getUniqueIds().stream().map(Object::toString).sorted().toList(),
                "players", d.getPlayers().stream().sorted().toList(), "groups", d.getGroups().stream().sorted().toList()));
    }

    @SuppressWarnings("unchecked")
    private static void domain(DefaultDomain d, Object saved) {
        Map<String, List<String>> m = saved instanceof Map ? (Map<String, List<String>>) saved : Map.of();
        m.getOrDefault("unique-ids", List.of()).forEach(u -> d.addPlayer(UUID.fromString(u)));
        m.getOrDefault("players", List.of()).forEach(d::addPlayer);
        m.getOrDefault("groups", List.of()).forEach(d::addGroup);
    }
}
