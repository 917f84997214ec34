// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.regions.ProtectedRegion (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A region: lower-case id, bounding box, priority, parent, owners, members and flag values.
 */
public abstract class ProtectedRegion {
    private static final Pattern VALID_ID = Pattern.compile("^[A-Za-z0-9_,'\\-+/]+$");

    private final String id;
    protected final BlockVector3 min;
    protected final BlockVector3 max;
    private int priority;
    private ProtectedRegion parent;
    private DefaultDomain owners = new DefaultDomain();
    private DefaultDomain members = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        if (!isValidId(id)) throw new IllegalArgumentException("Invalid region ID: " + id);
        this.id = id.toLowerCase(Locale.ROOT);
        this.min = min;
        this.max = max;
    }

    public static boolean isValidId(String id) {
        return VALID_ID.matcher(id).matches();
    }

    public String getId() { return id; }

    public BlockVector3 getMinimumPoint() { return min; }

    public BlockVector3 getMaximumPoint() { return max; }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public ProtectedRegion getParent() { return parent; }

    /**
     * This stub does no cycle check: WorldGuard's setParent throws CircularInheritanceException
     * when the new parent is this region or one of its descendants, while this one accepts it.
     */
    public void setParent(ProtectedRegion parent) { this.parent = parent; }

    public DefaultDomain getOwners() { return owners; }

    public DefaultDomain getMembers() { return members; }

    public Map<Flag<?>, Object> getFlags() { return flags; }

    /** A null value removes the flag. */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }

    /** Takes the other region's owners, members, flags, priority and parent (not its shape). */
    public void copyFrom(ProtectedRegion other) {
        owners = other.owners;
        members = other.members;
        flags.clear();
        flags.putAll(other.flags);
        priority = other.priority;
        parent = other.parent;
    }

    /** The outline in (x, z). */
    public abstract List<BlockVector2> getPoints();

    public abstract boolean contains(BlockVector3 pt);
}
