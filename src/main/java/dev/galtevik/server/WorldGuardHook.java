/*
 * Bridges client requests to WorldGuard for the player's current world. regions builds a capped
 * summary of regions near the player, info returns one region in detail, and edit creates,
 * changes, deletes or teleports to a region. Creation and redefinition take their area from the
 * player's WorldEdit selection. Each change is saved to WorldGuard storage at once. Failures, from
 * bad input to a failed save, surface as an IllegalArgumentException carrying a readable message.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.FlagContext;
import com.sk89q.worldguard.protection.flags.InvalidFlagFormat;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Lists and edits WorldGuard regions around a player. */
final class WorldGuardHook {

    /**
     * Half-width of the square searched around the player: 128 blocks each way gives a 257×257
     * column over the world's full height.
     */
    private static final int RADIUS = 128;
    private static final int MAX_REGIONS = 40;

    private WorldGuardHook() {}

    /**
     * Builds the region list for the player's world. If WorldGuard has no manager for that world,
     * the message goes out with an empty list.
     */
    static JsonObject regions(Player player) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "regions");
        msg.addProperty("world", player.getWorld().getName());
        JsonArray arr = new JsonArray();
        msg.add("regions", arr);

        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(player.getWorld()));
        if (manager == null) return msg;

        BlockVector3 pos = BukkitAdapter.asBlockVector(player.getLocation());
        // Regions containing the player's block are used only to mark each listed entry as inside
        // or not.
        ApplicableRegionSet inside = manager.getApplicableRegions(pos);
        Set<String> insideIds = inside.getRegions().stream()
                .map(ProtectedRegion::getId)
                .collect(Collectors.toSet());

        int minY = player.getWorld().getMinHeight();
        int maxY = player.getWorld().getMaxHeight();
        // This cuboid serves only as a query shape and is never added to the manager.
        ProtectedCuboidRegion area = new ProtectedCuboidRegion("__galtevik_query__",
                BlockVector3.at(pos.x() - RADIUS, minY, pos.z() - RADIUS),
                BlockVector3.at(pos.x() + RADIUS, maxY, pos.z() + RADIUS));

        // Keeps regions overlapping the query box, drops the global region, and keeps the
        // MAX_REGIONS with the highest priority.
        List<ProtectedRegion> regions = manager.getApplicableRegions(area).getRegions().stream()
                .filter(r -> !r.getId().equals("__global__"))
                .sorted(Comparator.comparingInt(ProtectedRegion::getPriority).reversed())
                .limit(MAX_REGIONS)
                .toList();

        for (ProtectedRegion r : regions) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.getId());
            o.addProperty("type", r instanceof ProtectedPolygonalRegion ? "polygon" : "cuboid");
            o.addProperty("priority", r.getPriority());
            o.addProperty("inside", insideIds.contains(r.getId()));
            o.add("min", vec(r.getMinimumPoint()));
            o.add("max", vec(r.getMaximumPoint()));
            if (r instanceof ProtectedPolygonalRegion) {
                JsonArray pts = new JsonArray();
                for (BlockVector2 p : r.getPoints()) {
                    JsonArray xz = new JsonArray();
                    xz.add(p.x());
                    xz.add(p.z());
                    pts.add(xz);
                }
                o.add("points", pts);
            }
            // Owners are cut to 5 names, and members are sent only as a count.
            o.add("owners", names(r.getOwners().getUniqueIds(), r.getOwners().getPlayers()));
            o.addProperty("members", r.getMembers().size());
            JsonObject flags = new JsonObject();
            // Sends at most 8 flags per region, whichever the map yields first, with values as
            // plain strings.
            r.getFlags().forEach((flag, value) -> {
                if (flags.size() < 8) flags.addProperty(flag.getName(), String.valueOf(value));
            });
            o.add("flags", flags);
            if (r.getParent() != null) o.addProperty("parent", r.getParent().getId());
            arr.add(o);
        }
        return msg;
    }

    /** Full detail for one region: flags, members, priority, parent. */
    static JsonObject info(Player player, String id) {
        // The id first echoes the request and is replaced by the region's stored id when the
        // region is found. A missing manager or region yields only missing:true.
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "region_info");
        msg.addProperty("id", id);
        RegionManager manager = manager(player);
        ProtectedRegion r = manager == null ? null : manager.getRegion(id);
        if (r == null) {
            msg.addProperty("missing", true);
            return msg;
        }
        msg.addProperty("id", r.getId());
        msg.addProperty("type", r instanceof ProtectedPolygonalRegion ? "polygon" : "cuboid");
        msg.addProperty("priority", r.getPriority());
        msg.add("min", vec(r.getMinimumPoint()));
        msg.add("max", vec(r.getMaximumPoint()));
        if (r.getParent() != null) msg.addProperty("parent", r.getParent().getId());
        msg.add("owners", allNames(r.getOwners()));
        msg.add("members", allNames(r.getMembers()));
        JsonObject flags = new JsonObject();
        r.getFlags().forEach((flag, value) -> {
            String v = String.valueOf(value);
            // State values ALLOW and DENY are lowercased; other values pass through in their
            // string form.
            flags.addProperty(flag.getName(), v.equals("ALLOW") || v.equals("DENY") ? v.toLowerCase(Locale.ROOT) : v);
        });
        msg.add("flags", flags);
        return msg;
    }

    /** Apply one edit. Returns a human summary, or null for a silent teleport. */
    static String edit(Player player, JsonObject msg) {
        // Each branch except teleport saves immediately and returns a summary. Input errors throw
        // before the region is touched.
        RegionManager manager = manager(player);
        if (manager == null) throw new IllegalArgumentException("WorldGuard nie obsługuje tego świata");
        String id = str(msg, "id");
        String action = str(msg, "action");

        if (action.equals("create")) {
            // Creation checks run in order: a valid id, not the global region in any letter case,
            // not already taken, then a usable selection.
            if (!ProtectedRegion.isValidId(id) || id.equalsIgnoreCase("__global__"))
                throw new IllegalArgumentException("Zła nazwa regionu (litery, cyfry, - i _)");
            if (manager.hasRegion(id)) throw new IllegalArgumentException("Region „" + id + "” już istnieje");
            ProtectedRegion created = fromSelection(player, id);
            manager.addRegion(created);
            save(manager);
            return "utworzono " + id + " " + size(created);
        }

        ProtectedRegion r = manager.getRegion(id);
        if (r == null) throw new IllegalArgumentException("Nie ma regionu „" + id + "”");
        switch (action) {
            case "flag" -> {
                String name = str(msg, "flag");
                // The name is looked up in WorldGuard's flag registry. An empty value clears the
                // flag instead of being parsed.
                Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(name);
                if (flag == null) throw new IllegalArgumentException("Nieznana flaga " + name);
                String value = str(msg, "value");
                if (value.isEmpty()) {
                    r.setFlag(flag, null);
                    save(manager);
                    return id + ": flaga " + name + " usunięta";
                }
                setFlag(player, r, flag, value);
                save(manager);
                return id + ": " + name + " = " + value;
            }
            case "priority" -> {
                // Clamped to ±1000, with 0 when absent, so 5000 becomes 1000.
                int priority = Math.max(-1000, Math.min(1000, msg.has("priority") ? msg.get("priority").getAsInt() : 0));
                r.setPriority(priority);
                save(manager);
                return id + ": priorytet " + priority;
            }
            case "owner_add", "member_add", "owner_remove", "member_remove" -> {
                String name = str(msg, "player");
                DefaultDomain domain = action.startsWith("owner") ? r.getOwners() : r.getMembers();
                String role = action.startsWith("owner") ? "właściciel" : "członek";
                // The lookup runs for adds and removes alike. Adding needs a known UUID, while
                // removal also works for names that never resolve.
                UUID uuid = uuid(name);
                if (action.endsWith("add")) {
                    if (uuid == null) throw new IllegalArgumentException("Nie znam gracza " + name + " (musi choć raz wejść na serwer)");
                    domain.addPlayer(uuid);
                    save(manager);
                    return id + ": " + role + " + " + name;
                }
                // Removal tries each form a listed entry can take: a group with the "g:" prefix
                // that info shows, the resolved UUID, and the bare name string.
                if (name.startsWith("g:")) domain.removeGroup(name.substring(2));
                if (uuid != null) domain.removePlayer(uuid);
                domain.removePlayer(name);  // covers legacy name-only entries
                save(manager);
                return id + ": " + role + " − " + name;
            }
            case "redefine" -> {
                // Builds a region with the same id from the current selection and copies the old
                // region's settings onto it. Adding it then replaces the old one under that id, so
                // a polygon selection can turn a cuboid into a polygon.
                ProtectedRegion next = fromSelection(player, r.getId());
                next.copyFrom(r);
                manager.addRegion(next);
                save(manager);
                return id + ": nowy obszar " + size(next);
            }
            case "delete" -> {
                manager.removeRegion(r.getId());
                save(manager);
                return "usunięto " + id;
            }
            case "teleport" -> {
                BlockVector3 min = r.getMinimumPoint();
                BlockVector3 max = r.getMaximumPoint();
                // Centre of the bounding box by integer division, which truncates toward zero: min
                // x -10 and max x 5 give -2.
                int x = (min.x() + max.x()) / 2;
                int z = (min.z() + max.z()) / 2;
                World world = player.getWorld();
                // Stands on the highest block of that column, clamped into the region's vertical
                // range. The half-block offsets centre the player, and facing is kept.
                int y = Math.max(min.y(), Math.min(max.y(), world.getHighestBlockYAt(x, z) + 1));
                player.teleportAsync(new Location(world, x + 0.5, y, z + 0.5,
                        player.getYaw(), player.getPitch()));
                return null;
            }
            default -> throw new IllegalArgumentException("Nieznana zmiana");
        }
    }

    /**
     * Parses the text with the player wrapped as sender. A malformed value becomes an
     * IllegalArgumentException naming the flag.
     */
    private static <T> void setFlag(Player player, ProtectedRegion r, Flag<T> flag, String value) {
        try {
            FlagContext ctx = FlagContext.create()
                    .setSender(WorldGuardPlugin.inst().wrapPlayer(player))
                    .setInput(value)
                    .build();
            r.setFlag(flag, flag.parseInput(ctx));
        } catch (InvalidFlagFormat e) {
            throw new IllegalArgumentException("Zła wartość flagi " + flag.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Reads the player's WorldEdit selection in their current world. A 2D polygon keeps its points
     * and height range; any other shape becomes the cuboid of its bounding box.
     */
    private static ProtectedRegion fromSelection(Player player, String id) {
        Region sel;
        try {
            sel = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                    .getSelection(BukkitAdapter.adapt(player.getWorld()));
        } catch (IncompleteRegionException e) {
            throw new IllegalArgumentException("Najpierw zaznacz obszar w WorldEdit (różdżka albo //pos1 i //pos2)");
        }
        if (sel instanceof Polygonal2DRegion poly) {
            return new ProtectedPolygonalRegion(id, poly.getPoints(), poly.getMinimumY(), poly.getMaximumY());
        }
        return new ProtectedCuboidRegion(id, sel.getMinimumPoint(), sel.getMaximumPoint());
    }

    /**
     * Gives inclusive block dimensions x×y×z: min (0,60,0) and max (9,70,4) give 10×11×5.
     */
    private static String size(ProtectedRegion r) {
        BlockVector3 a = r.getMinimumPoint();
        BlockVector3 b = r.getMaximumPoint();
        return (b.x() - a.x() + 1) + "×" + (b.y() - a.y() + 1) + "×" + (b.z() - a.z() + 1);
    }

    private static RegionManager manager(Player player) {
        return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(player.getWorld()));
    }

    /**
     * Any save failure is rethrown as IllegalArgumentException; the in-memory change is not rolled
     * back.
     */
    private static void save(RegionManager manager) {
        try { manager.saveChanges(); }
        catch (Exception e) { throw new IllegalArgumentException("Nie udało się zapisać regionów: " + e.getMessage()); }
    }

    /** Resolve a typed name to the UUID of an online or cached player; null if unknown. */
    private static UUID uuid(String name) {
        // An exact online name match wins. Otherwise only the server's offline-player cache is
        // checked, so names it does not hold give null.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null ? cached.getUniqueId() : null;
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and JSON nulls both read as an empty string; other values are trimmed.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    /**
     * Returns up to 60 entries in all. Resolved UUID names come first, with the full UUID when no
     * name is known, then legacy name entries, then groups prefixed "g:" in the form the removal
     * branch accepts back.
     */
    private static JsonArray allNames(DefaultDomain domain) {
        JsonArray a = new JsonArray();
        for (UUID id : domain.getUniqueIds()) {
            if (a.size() >= 60) break;
            String name = Bukkit.getOfflinePlayer(id).getName();
            a.add(name != null ? name : id.toString());
        }
        for (String n : domain.getPlayers()) {
            if (a.size() < 60) a.add(n);
        }
        for (String g : domain.getGroups()) {
            if (a.size() < 60) a.add("g:" + g);
        }
        return a;
    }

    private static JsonArray vec(BlockVector3 v) {
        JsonArray a = new JsonArray();
        a.add(v.x());
        a.add(v.y());
        a.add(v.z());
        return a;
    }

    /**
     * Short owner list for the summary, at most 5 entries. UUIDs come first, shown by name or by
     * their first 8 characters, then legacy names; groups are left out.
     */
    private static JsonArray names(Set<UUID> ids, Set<String> legacyNames) {
        JsonArray a = new JsonArray();
        for (UUID id : ids) {
            if (a.size() >= 5) break;
            String name = Bukkit.getOfflinePlayer(id).getName();
            a.add(name != null ? name : id.toString().substring(0, 8));
        }
        for (String n : legacyNames) {
            if (a.size() < 5) a.add(n);
        }
        return a;
    }
}
