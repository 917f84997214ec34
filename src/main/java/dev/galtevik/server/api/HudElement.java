package dev.galtevik.server.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * <p>A persistent, anchored HUD element shown on a GalteVik player's screen. It is added/updated by
 * id. Use stable ids per logical element.</p>
 *
 * <pre>{@code
 * HudElement hud = HudElement.builder("myservice.queue")
 *     .anchor(HudElement.Anchor.TOP_RIGHT)
 *     .title("Queue")
 *     .row("Open tickets", "3", null)
 *     .row("Oldest", "4m 10s", "#fbbf24")
 *     .build();
 * api.showHud(player, hud);
 * }</pre>
 */
public final class HudElement {

    /** Where on the screen the element is anchored. */
    public enum Anchor {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        MIDDLE_LEFT, MIDDLE_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    private final String id;
    private final Anchor anchor;
    private final int offsetX;
    private final int offsetY;
    private final String title;
    private final @Nullable String subtitle;
    private final @Nullable String chip;
    private final @Nullable String icon;
    private final @Nullable Float bar;
    private final @Nullable String barColor;
    private final @Nullable String barText;
    private final List<String[]> rows; // label, value, color (or null)

    private HudElement(Builder b) {
        this.id = b.id;
        this.anchor = b.anchor;
        this.offsetX = b.offsetX;
        this.offsetY = b.offsetY;
        this.title = b.title;
        this.subtitle = b.subtitle;
        this.chip = b.chip;
        this.icon = b.icon;
        this.bar = b.bar;
        this.barColor = b.barColor;
        this.barText = b.barText;
        // The row list is copied. The row arrays are shared, but the builder never mutates an
        // array after adding it.
        this.rows = List.copyOf(b.rows);
    }

    /** Begin building an element with a stable id. The id lets you update or remove it later. */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** The stable id of this element. */
    public String id() {
        return id;
    }

    /** Serialize to the client wire format. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // Locale.ROOT keeps the lowercase anchor name independent of the server's default locale.
        o.addProperty("anchor", anchor.name().toLowerCase(Locale.ROOT));
        o.addProperty("x", offsetX);
        o.addProperty("y", offsetY);
        o.addProperty("title", Text.color(title));
        if (subtitle != null) o.addProperty("subtitle", Text.color(subtitle));
        if (chip != null) o.addProperty("chip", Text.color(chip));
        if (icon != null) o.addProperty("icon", icon);
        // The bar object is written only after bar() was called. Its color and text are nested
        // inside it and are optional.
        if (bar != null) {
            JsonObject b = new JsonObject();
            b.addProperty("value", bar);
            if (barColor != null) b.addProperty("color", barColor);
            if (barText != null) b.addProperty("text", Text.color(barText));
            o.add("bar", b);
        }
        JsonArray arr = new JsonArray();
        for (String[] r : rows) {
            JsonObject row = new JsonObject();
            row.addProperty("label", Text.color(r[0]));
            row.addProperty("value", Text.color(r[1]));
            // A row color is sent verbatim, not run through Text.color. A null color omits the
            // key.
            if (r[2] != null) row.addProperty("color", r[2]);
            arr.add(row);
        }
        o.add("rows", arr);
        return o;
    }

    /** Fluent builder for {@link HudElement}. */
    public static final class Builder {
        private final String id;
        private Anchor anchor = Anchor.TOP_RIGHT;
        /**
         * By default the element sits 6 units from its anchor on each axis.
         */
        private int offsetX = 6;
        private int offsetY = 6;
        /**
         * The title defaults to an empty string, so toJson always writes a title.
         */
        private String title = "";
        private @Nullable String subtitle;
        private @Nullable String chip;
        private @Nullable String icon;
        private @Nullable Float bar;
        private @Nullable String barColor;
        private @Nullable String barText;
        private final List<String[]> rows = new ArrayList<>();

        private Builder(String id) {
            this.id = Text.limit(Objects.requireNonNull(id), 64);
        }

        /** Screen anchor. */
        public Builder anchor(Anchor anchor) {
            this.anchor = anchor;
            return this;
        }

        /** Offset from the anchor. */
        public Builder offset(int x, int y) {
            // Offsets are not clamped and may be negative.
            this.offsetX = x;
            this.offsetY = y;
            return this;
        }

        /** Title line (color codes supported). */
        public Builder title(String title) {
            this.title = Text.limit(title, 64);
            return this;
        }

        /** Subtitle line. */
        public Builder subtitle(@Nullable String subtitle) {
            this.subtitle = subtitle == null ? null : Text.limit(subtitle, 64);
            return this;
        }

        /** A short chip text (e.g. a count). */
        public Builder chip(@Nullable String chip) {
            this.chip = chip == null ? null : Text.limit(chip, 16);
            return this;
        }

        /** A namespaced item id used as an icon (optional). */
        public Builder icon(@Nullable String itemId) {
            // The icon id is stored as given, with no length limit.
            this.icon = itemId;
            return this;
        }

        /** A progress bar from 0..1 with optional fill color and text. */
        public Builder bar(float value, @Nullable String color, @Nullable String text) {
            // The value is clamped to 0..1, for example 2.0 becomes 1.0. The color and text are
            // kept unlimited, and the text is colored only at serialization.
            this.bar = Math.max(0f, Math.min(1f, value));
            this.barColor = color;
            this.barText = text;
            return this;
        }

        /** A label → value row without a color. */
        public Builder row(String label, String value) {
            return row(label, value, null);
        }

        /** A label → value row with an optional color. */
        public Builder row(String label, String value, @Nullable String color) {
            // At most 12 rows are kept and extra rows are silently ignored. Label and value are
            // each limited to 48.
            if (rows.size() < 12) rows.add(new String[]{Text.limit(label, 48), Text.limit(value, 48), color});
            return this;
        }

        /** A single plain line. */
        public Builder line(String text) {
            // A plain line is a row whose value is empty.
            return row(text, "", null);
        }

        public HudElement build() {
            return new HudElement(this);
        }
    }
}
