package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Notatki administracji o graczach, trzymane w notes.yml. */
final class PlayerNotes {

    static final String PERMISSION = "galtevik.admin.notes";

    record Note(String id, String text, String author, long at) {}

    private final GalteVikPlugin plugin;
    private final File file;
    private final Map<UUID, List<Note>> notes = new LinkedHashMap<>();

    PlayerNotes(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "notes.yml");
        load();
    }

    /**
     * Players without the permission, and messages without a valid "target" UUID, get no answer.
     * Every accepted message is answered with the target's notes list.
     */
    void handle(Player player, String type, JsonObject msg) {
        if (!plugin.has(player, PERMISSION) || !msg.has("target")) return;
        UUID target;
        try {
            target = UUID.fromString(msg.get("target").getAsString());
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (type) {
            case "note_add" -> add(player, target, msg.has("text") ? msg.get("text").getAsString() : "");
            case "note_remove" -> remove(player, target, msg.has("id") ? msg.get("id").getAsString() : "");
            default -> {}
        }
        plugin.send(player, list(target));
    }

    private void add(Player player, UUID target, String raw) {
        // Control characters and § are stripped before trimming, as for waypoint names.
        String text = raw.replaceAll("[\\p{Cntrl}§]", "").trim();
        if (text.isEmpty() || text.length() > 256) return;
        // The id is the first 8 characters of a random UUID, e.g. "3f2a9c1e".
        Note n = new Note(UUID.randomUUID().toString().substring(0, 8), text, player.getName(), System.currentTimeMillis());
        notes.computeIfAbsent(target, k -> new ArrayList<>()).add(n);
        save();
        plugin.audit().record(player.getName(), "NOTE", name(target), "dodana: " + text, "game");
    }

    private void remove(Player player, UUID target, String id) {
        List<Note> list = notes.getOrDefault(target, List.of());
        Note n = list.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
        if (n == null) return;
        list.remove(n);
        save();
        plugin.audit().record(player.getName(), "NOTE", name(target),
                "usunięta: " + n.text() + " (dodał " + n.author() + ")", "game");
    }

    /** Nick do dziennika; gdy serwer go nie zna, zostaje UUID. */
    private static String name(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : id.toString();
    }

    private JsonObject list(UUID target) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "notes");
        msg.addProperty("target", target.toString());
        JsonArray list = new JsonArray();
        for (Note n : notes.getOrDefault(target, List.of())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id());
            o.addProperty("text", n.text());
            o.addProperty("author", n.author());
            o.addProperty("at", n.at());
            list.add(o);
        }
        msg.add("list", list);
        return msg;
    }

    /**
     * If the file is missing or has no "notes" section, nothing is loaded. A player key that is
     * not a UUID stops the load, as in mutes.yml.
     */
    private void load() {
        if (!file.exists()) return;
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("notes");
        if (root == null) return;
        for (String player : root.getKeys(false)) {
            ConfigurationSection ps = root.getConfigurationSection(player);
            if (ps == null) continue;
            List<Note> list = new ArrayList<>();
            for (String id : ps.getKeys(false)) {
                ConfigurationSection s = ps.getConfigurationSection(id);
                if (s == null) continue;
                list.add(new Note(id, s.getString("text", ""), s.getString("author", "?"), s.getLong("at")));
            }
            notes.put(UUID.fromString(player), list);
        }
    }

    /**
     * Rewrites the whole file on every change; a player whose last note was removed drops out of
     * it. A write failure is only logged and the change stays in memory.
     */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        notes.forEach((player, list) -> {
            for (Note n : list) {
                String k = "notes." + player + "." + n.id() + ".";
                yaml.set(k + "text", n.text());
                yaml.set(k + "author", n.author());
                yaml.set(k + "at", n.at());
            }
        });
        try { yaml.save(file); } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać notes.yml: " + e.getMessage());
        }
    }
}
