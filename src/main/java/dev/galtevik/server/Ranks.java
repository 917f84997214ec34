package dev.galtevik.server;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;

import org.jspecify.annotations.Nullable;

/** Rangi dla klienta: {name, color} z kolorem jako "#RRGGBB". */
final class Ranks {

    private Ranks() {
    }

    /** A colour name ("gold", "dark_red") or a hex colour ("ff8800", "#ff8800") as "#RRGGBB"; null if neither. */
    static @Nullable String color(String word) {
        TextColor color = NamedTextColor.NAMES.value(word.toLowerCase(Locale.ROOT));
        if (color == null && word.matches("#?[0-9a-fA-F]{6}")) color = TextColor.fromHexString("#" + word.replace("#", ""));
        return color == null ? null : color.asHexString().toUpperCase(Locale.ROOT);
    }

    static JsonObject json(String name, @Nullable String color) {
        JsonObject rank = new JsonObject();
        rank.addProperty("name", name);
        if (color != null) rank.addProperty("color", color);
        return rank;
    }

    /** Removes &amp; and § codes, hex ones too, and trims: "&8[&cAdmin&8] " gives "[Admin]". */
    static String stripColors(String prefix) {
        return prefix.replaceAll("[&§](#[0-9a-fA-F]{6}|[0-9a-fk-orxA-FK-ORX])", "").trim();
    }

    /** The colour in force at the prefix's first letter or digit (else the last one set), or null. */
    static @Nullable String colorFromPrefix(@Nullable String prefix) {
        if (prefix == null) return null;
        TextColor color = null;
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < prefix.length()) {
                TextColor hex = i + 8 <= prefix.length() ? TextColor.fromHexString(prefix.substring(i + 1, i + 8)) : null;
                LegacyFormat format = LegacyComponentSerializer.parseChar(prefix.charAt(i + 1));
                if (hex != null) {
                    color = hex;
                    i += 7;
                    continue;
                }
                if (format != null) {
                    if (format.color() != null) color = format.color();
                    i++;
                    continue;
                }
            }
            if (Character.isLetterOrDigit(c)) break;
        }
        return color == null ? null : color.asHexString().toUpperCase(Locale.ROOT);
    }
}
