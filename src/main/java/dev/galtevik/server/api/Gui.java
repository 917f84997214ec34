package dev.galtevik.server.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * <p>An interactive panel shown to the player (requires GalteVik on the client).</p>
 *
 * <p>Built with a fluent component builder and later controlled through the {@link Click} callback.
 * Use <b>stable ids</b> for buttons and inputs.</p>
 *
 * <pre>{@code
 * Gui gui = Gui.builder("my_panel", "Quick Actions")
 *     .subtitle("Server tools")
 *     .header("Actions")
 *     .row(Gui.button("heal", "Heal").primary(), Gui.button("fly", "Fly"))
 *     .onClick("heal", c -> c.player().sendMessage("Healed!"))
 *     .build();
 * api.openGui(player, gui);
 * }</pre>
 */
public final class Gui {

    /** A click delivered when the player presses a button. */
    public record Click(Player player, String button, Map<String, String> inputs) {
        /** The current value of an input field by id (empty string if unknown). */
        public String input(String id) {
            // Unknown ids yield an empty string, never null, so a handler cannot tell a missing
            // field from an empty one.
            return inputs.getOrDefault(id, "");
        }
    }

    public enum Style { PRIMARY, SECONDARY, GHOST }

    /** A button definition used by gui rows. */
    public static final class Button {
        private final String id;
        private final String label;
        private Style style = Style.SECONDARY;
        private boolean closes;

        private Button(String id, String label) {
            // A null id fails here, at construction, rather than later during serialization.
            this.id = Text.limit(Objects.requireNonNull(id), 64);
            this.label = Text.limit(label, 64);
        }

        /**
         * Style setters mutate and return this button, so the last style call before the button is
         * added wins.
         */
        public Button primary() { this.style = Style.PRIMARY; return this; }
        public Button ghost() { this.style = Style.GHOST; return this; }
        /** Close the gui when pressed. */
        public Button closes() { this.closes = true; return this; }

        private JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("type", "button");
            o.addProperty("id", id);
            // Color codes are applied when the button is serialized, so the stored label keeps its
            // raw codes.
            o.addProperty("label", Text.color(label));
            o.addProperty("style", style.name().toLowerCase(Locale.ROOT));
            // The close key is written only when true, so a non-closing button has no close key at
            // all.
            if (closes) o.addProperty("close", true);
            return o;
        }
    }

    /** Shortcut for {@link Button#Button(String, String) new Button(id, label)}. */
    public static Button button(String id, String label) {
        return new Button(id, label);
    }

    private final String id;
    private final JsonObject json;
    private final Set<String> buttons;
    private final Map<String, Integer> inputs;
    private final Map<String, Consumer<Click>> handlers;
    private final @Nullable Consumer<Click> anyHandler;
    private final @Nullable Consumer<Player> closeHandler;

    private Gui(Builder b) {
        this.id = b.id;
        // Immutable snapshots of the builder's state. Map.copyOf throws on a null value, so
        // registering a null handler makes build() fail.
        this.buttons = Set.copyOf(b.buttons);
        this.inputs = Map.copyOf(b.inputs);
        this.handlers = Map.copyOf(b.handlers);
        this.anyHandler = b.anyHandler;
        this.closeHandler = b.closeHandler;
        this.json = new JsonObject();
        this.json.addProperty("id", id);
        this.json.addProperty("title", Text.color(b.title));
        if (b.subtitle != null) this.json.addProperty("subtitle", Text.color(b.subtitle));
        this.json.addProperty("width", b.width);
        this.json.add("components", b.components.deepCopy());
    }

    /** Create a fluent gui builder with a stable id and a title. */
    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    /** @return this gui's stable id. */
    public String id() {
        return id;
    }

    /** @return the serialized gui description sent to the client. */
    public JsonObject toJson() {
        // A deep copy is returned so callers cannot alter the stored description that later calls
        // hand out.
        return json.deepCopy();
    }

    public boolean hasButton(String buttonId) {
        return buttons.contains(buttonId);
    }

    /** @return the maximum length of the given input, or -1 if unknown. */
    public int inputLimit(String inputId) {
        // Returns -1 for any id never registered through Builder.input.
        return inputs.getOrDefault(inputId, -1);
    }

    /**
     * The button-specific handler runs before the catch-all handler, and both fire for the same
     * click. An exception in the first stops the second.
     */
    public void handleClick(Click click) {
        Consumer<Click> handler = handlers.get(click.button());
        if (handler != null) handler.accept(click);
        if (anyHandler != null) anyHandler.accept(click);
    }

    public void handleClose(Player player) {
        if (closeHandler != null) closeHandler.accept(player);
    }

    /** Fluent builder for {@link Gui}. Component order is preserved. */
    public static final class Builder {
        /**
         * Components past this count are dropped silently by add(), not rejected.
         */
        private static final int MAX_COMPONENTS = 40;

        private final String id;
        private final String title;
        private @Nullable String subtitle;
        private int width = 240;
        private final JsonArray components = new JsonArray();
        private final Set<String> buttons = new HashSet<>();
        private final Map<String, Integer> inputs = new HashMap<>();
        private final Map<String, Consumer<Click>> handlers = new HashMap<>();
        private @Nullable Consumer<Click> anyHandler;
        private @Nullable Consumer<Player> closeHandler;

        private Builder(String id, String title) {
            this.id = Text.limit(Objects.requireNonNull(id), 64);
            this.title = Text.limit(title, 64);
        }

        private Builder add(JsonObject component) {
            if (components.size() < MAX_COMPONENTS) components.add(component);
            return this;
        }

        public Builder subtitle(@Nullable String subtitle) {
            this.subtitle = subtitle == null ? null : Text.limit(subtitle, 96);
            return this;
        }

        public Builder width(int width) {
            // Clamped to 160..420. For example, 100 becomes 160 and 500 becomes 420.
            this.width = Math.max(160, Math.min(420, width));
            return this;
        }

        /** A block of plain text (color codes supported). */
        public Builder text(String text) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "text");
            o.addProperty("text", Text.color(Text.limit(text, 512)));
            return add(o);
        }

        /** A small section header. */
        public Builder header(String text) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "header");
            o.addProperty("text", Text.color(Text.limit(text, 64)));
            return add(o);
        }

        public Builder separator() {
            JsonObject o = new JsonObject();
            o.addProperty("type", "separator");
            return add(o);
        }

        public Builder button(Button button) {
            // Registers the id so hasButton recognizes clicks on it.
            buttons.add(button.id);
            return add(button.json());
        }

        /** A horizontal row of buttons. */
        public Builder row(Button... row) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "row");
            JsonArray items = new JsonArray();
            for (Button b : row) {
                buttons.add(b.id);
                items.add(b.json());
            }
            o.add("items", items);
            return add(o);
        }

        /** A text field with no initial value and a 64-character limit. */
        public Builder input(String inputId, String placeholder) {
            return input(inputId, placeholder, "", 64);
        }

        /** A text field with an initial value and a maximum length accepted by the server. */
        public Builder input(String inputId, String placeholder, String value, int maxLength) {
            // Clamped to 1..256, so 0 becomes 1 and 1000 becomes 256. The initial value is cut to
            // the same maximum.
            int max = Math.max(1, Math.min(256, maxLength));
            // Reusing an input id overwrites the previously stored limit.
            inputs.put(inputId, max);
            JsonObject o = new JsonObject();
            o.addProperty("type", "input");
            o.addProperty("id", inputId);
            o.addProperty("placeholder", Text.limit(placeholder, 64));
            o.addProperty("value", Text.limit(value, max));
            o.addProperty("max", max);
            return add(o);
        }

        /** A horizontal progress bar. */
        public Builder bar(float value, @Nullable String color, @Nullable String text) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "bar");
            // Clamped to 0..1, so 1.5 is sent as 1.0 and -0.2 as 0.0.
            o.addProperty("value", Math.max(0f, Math.min(1f, value)));
            // The color string is passed through unchecked and without a length limit.
            if (color != null) o.addProperty("color", color);
            if (text != null) o.addProperty("text", Text.color(Text.limit(text, 64)));
            return add(o);
        }

        /** An item stack plus a label. {@code item} is a namespaced item id. */
        public Builder item(String itemId, String text) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "item");
            o.addProperty("item", itemId);
            o.addProperty("text", Text.color(Text.limit(text, 128)));
            return add(o);
        }

        /** Register a handler for a specific button id. */
        public Builder onClick(String buttonId, Consumer<Click> handler) {
            // One handler per button id. Registering the same id again replaces the earlier
            // handler.
            handlers.put(buttonId, handler);
            return this;
        }

        /** Fires for any button. */
        public Builder onAnyClick(Consumer<Click> handler) {
            // Only one catch-all handler is kept, and a later call replaces it.
            this.anyHandler = handler;
            return this;
        }

        /** Fires when the player closes the gui. */
        public Builder onClose(Consumer<Player> handler) {
            // Only one close handler is kept, and a later call replaces it.
            this.closeHandler = handler;
            return this;
        }

        public Gui build() {
            return new Gui(this);
        }
    }
}
