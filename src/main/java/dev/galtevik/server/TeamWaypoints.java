/*
 * Keeps a server-wide list of shared waypoints, answers client requests to list, add and remove
 * them, and pushes the full list to permitted clients after each change. The in-memory list is the
 * source of truth. The constructor fills it from waypoints.yml, and every add or remove rewrites
 * that whole file and then broadcasts. Requests from players without the waypoint permission are
 * dropped with no reply.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Team-shared waypoints kept on the server, synced to everyone running GalteVik. */
final class TeamWaypoints {

    static final String PERMISSION = "galtevik.waypoints";
    /**
     * Add refuses a new point once the list holds this many, but entries read by load are not
     * counted against it.
     */
    private static final int MAX = 200;

    record Point(String id, String name, int x, int y, int z, String dim,
                 int color, String author, Integer x2, Integer z2) {}

    private final GalteVikPlugin plugin;
    private final File file;
    private final List<Point> points = new ArrayList<>();

    TeamWaypoints(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "waypoints.yml");
        load();
    }

    /**
     * Dispatches one message by its type and ignores unknown types. A "waypoints" request answers
     * only the asking player, while add and remove reach every permitted client through broadcast.
     */
    void handle(Player player, String type, JsonObject msg) {
        if (!plugin.has(player, PERMISSION)) return;
        switch (type) {
            case "waypoints" -> plugin.send(player, list());
            case "waypoint_add" -> add(player, msg);
            // A missing id becomes an empty string, which remove then looks up like any other id.
            case "waypoint_remove" -> remove(player, msg.has("id") ? msg.get("id").getAsString() : "");
            default -> {}
        }
    }

    private void add(Player player, JsonObject msg) {
        // Control characters and the section sign are stripped before trimming, so a name made
        // only of such characters ends up empty and is rejected below.
        String name = msg.has("name") ? msg.get("name").getAsString().replaceAll("[\\p{Cntrl}§]", "").trim() : "";
        String dim = msg.has("dim") ? msg.get("dim").getAsString() : "";
        // Rejects silently: empty names, names over 32 characters, dimension ids that are not 1 to
        // 40 of lowercase letters, digits, dot, underscore or dash, and adds past MAX.
        if (name.isEmpty() || name.length() > 32 || !dim.matches("[a-z0-9._-]{1,40}") || points.size() >= MAX) return;

        int x = clamp(msg, "x", 30000000);
        int y = clamp(msg, "y", 4096);
        int z = clamp(msg, "z", 30000000);
        // OR-ing in 0xFF000000 forces the alpha byte to full, so a sent 0x00FF00 is stored as
        // 0xFF00FF00. Without a color field the fixed default is used.
        int color = msg.has("color") ? (msg.get("color").getAsInt() | 0xFF000000) : 0xFFE8303A;
        Integer x2 = msg.has("x2") ? clamp(msg, "x2", 30000000) : null;
        Integer z2 = msg.has("z2") ? clamp(msg, "z2", 30000000) : null;
        // The corner pair is kept only when both x2 and z2 arrive; one alone is dropped.
        if (x2 == null || z2 == null) { x2 = null; z2 = null; }

        Point p = new Point(UUID.randomUUID().toString().substring(0, 8), name, x, y, z, dim, color, player.getName(), x2, z2);
        points.add(p);
        // The point is saved before it is audited and broadcast. A failed save is only logged, so
        // the point stays in memory and is still broadcast.
        save();
        plugin.audit().record(player.getName(), "WAYPOINT", name, "dodany " + x + " " + y + " " + z + " (" + dim + ")", "game");
        broadcast();
    }

    private void remove(Player player, String id) {
        // Takes the first point whose id matches exactly; an unknown id changes nothing and sends
        // nothing.
        Point p = points.stream().filter(w -> w.id().equals(id)).findFirst().orElse(null);
        if (p == null) return;
        points.remove(p);
        save();
        plugin.audit().record(player.getName(), "WAYPOINT", p.name(), "usunięty (dodał " + p.author() + ")", "game");
        broadcast();
    }

    /**
     * Reads an int field, using 0 when absent, and clamps it into [-limit, limit]. For example,
     * 45000000 with limit 30000000 gives 30000000.
     */
    private static int clamp(JsonObject msg, String key, int limit) {
        int v = msg.has(key) ? msg.get(key).getAsInt() : 0;
        return Math.max(-limit, Math.min(limit, v));
    }

    JsonObject list() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "waypoints");
        JsonArray list = new JsonArray();
        for (Point p : points) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("name", p.name());
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            o.addProperty("dim", p.dim());
            o.addProperty("color", p.color());
            o.addProperty("author", p.author());
            if (p.x2() != null) {
                o.addProperty("x2", p.x2());
                o.addProperty("z2", p.z2());
            }
            list.add(o);
        }
        msg.add("list", list);
        return msg;
    }

    /**
     * Goes only to online GalteVik clients that still hold the permission; UUIDs of offline
     * players are skipped.
     */
    void broadcast() {
        JsonObject msg = list();
        for (UUID id : plugin.galtevikPlayers()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && plugin.has(p, PERMISSION)) plugin.send(p, msg);
        }
    }

    /**
     * Fills the list from the children of "points", one per id key. Absent fields fall back to
     * defaults, and a missing file or section leaves the list empty.
     */
    private void load() {
        if (!file.exists()) return;
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("points");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            points.add(new Point(id, s.getString("name", "Punkt"),
                    s.getInt("x"), s.getInt("y"), s.getInt("z"), s.getString("dim", "overworld"),
                    s.getInt("color", 0xFFE8303A), s.getString("author", "?"),
                    s.contains("x2") ? s.getInt("x2") : null,
                    s.contains("z2") ? s.getInt("z2") : null));
        }
    }

    /**
     * Rebuilds the YAML from the current list on each call. Setting a null x2 or z2 leaves that
     * key out, and load reads it back as null.
     */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Point p : points) {
            String k = "points." + p.id() + ".";
            yaml.set(k + "name", p.name());
            yaml.set(k + "x", p.x());
            yaml.set(k + "y", p.y());
            yaml.set(k + "z", p.z());
            yaml.set(k + "dim", p.dim());
            yaml.set(k + "color", p.color());
            yaml.set(k + "author", p.author());
            yaml.set(k + "x2", p.x2());
            yaml.set(k + "z2", p.z2());
        }
        try { yaml.save(file); } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać waypoints.yml: " + e.getMessage());
        }
    }
}
