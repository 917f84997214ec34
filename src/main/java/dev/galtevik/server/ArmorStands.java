/*
 * Applies one edit from a JSON message to an armor stand picked by entity UUID. After the
 * permission and proximity checks, the op field selects rename, a bounded move, a yaw turn, a full
 * pose, or a boolean flag. Failures are reported through plugin.reply, and success sends no reply
 * here. Only flag and name edits reach the audit log.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

/**
 * Edytor armorstandow - strona wykonawcza. Obsluguje poze, flagi, obrot,
 * przesuniecie i nazwe armorstanda w zasiegu gracza. Do dziennika trafiaja
 * tylko zmiany flag i nazwy.
 */
final class ArmorStands {

    static final String PERMISSION = "galtevik.armorstand";
    /**
     * Radius in blocks, used both for reaching the stand and for where a move may place it.
     */
    private static final double MAX_DISTANCE = 10.0;

    private final GalteVikPlugin plugin;

    ArmorStands(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    void handle(Player player, JsonObject msg) {
        if (!plugin.has(player, PERMISSION)) {
            plugin.reply(player, false, "Brak uprawnienia " + PERMISSION);
            return;
        }
        ArmorStand stand = null;
        // A missing id, a malformed UUID or an entity that is not an armor stand all leave stand
        // null, and any exception is swallowed.
        try {
            Entity e = Bukkit.getEntity(UUID.fromString(msg.get("id").getAsString()));
            if (e instanceof ArmorStand a) stand = a;
        } catch (RuntimeException ignored) {}
        // The world check comes first because Location.distance throws for locations in different
        // worlds.
        if (stand == null || stand.getWorld() != player.getWorld()
                || stand.getLocation().distance(player.getLocation()) > MAX_DISTANCE) {
            plugin.reply(player, false, "Armorstand jest za daleko albo zniknął");
            return;
        }
        // A missing op becomes the empty string, which hits the default branch and changes
        // nothing.
        String op = msg.has("op") ? msg.get("op").getAsString() : "";
        switch (op) {
            case "name" -> {
                String text = msg.get("text").getAsString().strip();
                // The cut to 64 characters counts colour codes too, because it happens before
                // colorize; an empty text clears the name and hides it.
                if (text.length() > 64) text = text.substring(0, 64);
                Component name = text.isEmpty() ? null : TextColors.colorize(text);
                stand.customName(name);
                stand.setCustomNameVisible(name != null);
            }
            case "move" -> {
                // Each axis is limited to [-1, 1], so a requested dx of 5 moves only 1 block.
                double dx = clamp(msg.get("dx").getAsDouble());
                double dy = clamp(msg.get("dy").getAsDouble());
                double dz = clamp(msg.get("dz").getAsDouble());
                Location loc = stand.getLocation().add(dx, dy, dz);
                // nie wypychaj armorstanda poza zasieg edytora
                if (loc.distance(player.getLocation()) > MAX_DISTANCE) {
                    plugin.reply(player, false, "Za daleko od Ciebie");
                    return;
                }
                stand.teleport(loc);
            }
            case "rotate" -> {
                Location loc = stand.getLocation();
                // Only the yaw changes, and the pitch and position are kept; the value is not
                // range-checked.
                loc.setYaw((float) msg.get("yaw").getAsDouble());
                stand.teleport(loc);
            }
            case "pose" -> {
                // jeden pakiet calej pozy - kazda czesc jako [x,y,z] w stopniach
                JsonObject parts = msg.getAsJsonObject("parts");
                if (parts == null) return;
                for (String part : parts.keySet()) {
                    JsonArray v = parts.getAsJsonArray(part);
                    // Entries that are not exactly three numbers are skipped, as are unknown part
                    // names below; for example [90, 0, 0] becomes a head X angle of about 1.5708
                    // rad.
                    if (v == null || v.size() != 3) continue;
                    EulerAngle angle = new EulerAngle(
                            rad(v.get(0).getAsDouble()),
                            rad(v.get(1).getAsDouble()),
                            rad(v.get(2).getAsDouble()));
                    switch (part) {
                        case "head" -> stand.setHeadPose(angle);
                        case "body" -> stand.setBodyPose(angle);
                        case "left_arm" -> stand.setLeftArmPose(angle);
                        case "right_arm" -> stand.setRightArmPose(angle);
                        case "left_leg" -> stand.setLeftLegPose(angle);
                        case "right_leg" -> stand.setRightLegPose(angle);
                        default -> {}
                    }
                }
            }
            case "flag" -> {
                boolean value = msg.get("value").getAsBoolean();
                switch (msg.get("flag").getAsString()) {
                    case "small" -> stand.setSmall(value);
                    case "arms" -> stand.setArms(value);
                    case "base" -> stand.setBasePlate(value);
                    case "gravity" -> stand.setGravity(value);
                    case "glowing" -> stand.setGlowing(value);
                    // The flag is inverted: "invisible" true means setVisible(false).
                    case "invisible" -> stand.setVisible(!value);
                    case "name_visible" -> stand.setCustomNameVisible(value);
                    default -> {}
                }
            }
            default -> { /* nieznana operacja - ignoruj */ }
        }
        // do dziennika tylko flagi i nazwa; poza, obrot i przesuniecie nie
        if (op.equals("flag") || op.equals("name")) {
            plugin.audit().record(player.getName(), "ARMORSTAND", "",
                    op.toLowerCase(Locale.ROOT), "game");
        }
    }

    private static double rad(double degrees) {
        return Math.toRadians(degrees);
    }

    private static double clamp(double v) {
        return Math.max(-1.0, Math.min(1.0, v));
    }
}
