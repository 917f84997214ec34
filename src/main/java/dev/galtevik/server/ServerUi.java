package dev.galtevik.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galtevik.server.api.Gui;
import dev.galtevik.server.api.HudElement;
import dev.galtevik.server.api.GalteVikApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Implementacja {@link GalteVikApi}: wysyła paczki UI do klientów GalteVik. */
final class ServerUi implements GalteVikApi {

    /** Limit równoczesnych HUD-ów na gracza. */
    private static final int MAX_HUD = 16;

    private final GalteVikPlugin plugin;
    /** Okno, które dany gracz ma aktualnie otwarte. */
    private final Map<UUID, Gui> openGuis = new ConcurrentHashMap<>();
    /** Identyfikatory HUD-ów rozesłanych graczowi. */
    private final Map<UUID, Set<String>> huds = new ConcurrentHashMap<>();

    ServerUi(GalteVikPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean economyAvailable() {
        return plugin.economy().available();
    }

    @Override
    public double balance(OfflinePlayer player) {
        return plugin.economy().balance(player);
    }

    @Override
    public String formatMoney(double amount) {
        return plugin.economy().format(amount);
    }

    @Override
    public boolean hasGalteVik(Player player) {
        return plugin.galtevikVersion(player.getUniqueId()) != null;
    }

    @Override
    public @Nullable String clientVersion(Player player) {
        return plugin.galtevikVersion(player.getUniqueId());
    }

    @Override
    public Set<UUID> galtevikPlayers() {
        return plugin.galtevikPlayers();
    }

    @Override
    public void showHud(Player player, HudElement element) {
        if (!hasGalteVik(player)) {
            return;
        }
        // The set is created on the first HUD and lives until clearHud or forget removes the whole
        // entry.
        Set<String> ids = huds.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
        // Re-sending an id the player already has never counts against the limit. A new id beyond
        // MAX_HUD is dropped without telling the caller.
        if (!ids.contains(element.id()) && ids.size() >= MAX_HUD) {
            return;
        }
        ids.add(element.id());
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "hud_set");
        msg.add("hud", element.toJson());
        plugin.send(player, msg);
    }

    @Override
    public void removeHud(Player player, String id) {
        Set<String> ids = huds.get(player.getUniqueId());
        // Only ids recorded by showHud lead to a packet, so an unknown or already removed id sends
        // nothing. The id leaves tracking even if the client has no GalteVik.
        if (ids == null || !ids.remove(id)) {
            return;
        }
        if (!hasGalteVik(player)) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "hud_remove");
        msg.addProperty("id", id);
        plugin.send(player, msg);
    }

    @Override
    public void clearHud(Player player) {
        // Local tracking is cleared even for players without GalteVik, so the next showHud starts
        // again from an empty set and a full limit.
        huds.remove(player.getUniqueId());
        if (!hasGalteVik(player)) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "hud_clear");
        plugin.send(player, msg);
    }

    @Override
    public void openGui(Player player, Gui gui) {
        if (!hasGalteVik(player)) {
            return;
        }
        // This replaces any tracked window without sending gui_close for it. From then on only
        // this window's id is accepted by onAction and onClosed.
        openGuis.put(player.getUniqueId(), gui);
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "gui_open");
        msg.add("gui", gui.toJson());
        plugin.send(player, msg);
    }

    @Override
    public void closeGui(Player player) {
        Gui gui = openGuis.remove(player.getUniqueId());
        // The entry is removed first, so a second closeGui call sends nothing.
        if (gui == null || !hasGalteVik(player)) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "gui_close");
        msg.addProperty("id", gui.id());
        plugin.send(player, msg);
    }

    @Override
    public void toast(Player player, String title, String text) {
        if (!hasGalteVik(player)) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "toast");
        msg.addProperty("title", color(title));
        msg.addProperty("text", color(text));
        plugin.send(player, msg);
    }

    /** Tłumaczy kody {@code &a} na znaki formatowania {@code §}. */
    private static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    // ---- zdarzenia od klienta --------------------------------------------

    /** Kliknięcie/akcja w oknie. Działa tylko na okno, które serwer wysłał. */
    void onAction(Player player, JsonObject msg) {
        Gui gui = openGuis.get(player.getUniqueId());
        if (gui == null || !msg.has("gui") || !gui.id().equals(msg.get("gui").getAsString())) {
            return; // klient opisuje okno, którego nie wysłaliśmy - ignorujemy
        }
        // A missing button becomes the empty string, which still has to pass hasButton.
        String button = msg.has("button") ? msg.get("button").getAsString() : "";
        if (!gui.hasButton(button)) {
            return; // nieznany przycisk nie wywoła callbacku
        }

        Map<String, String> inputs = new HashMap<>();
        if (msg.get("inputs") instanceof JsonObject in) {
            for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                // A negative limit means the window never declared this field. Longer values are
                // cut to the limit, e.g. limit 5 turns "abcdefg" into "abcde". Numbers and
                // booleans are taken as their string form.
                int max = gui.inputLimit(e.getKey());
                if (max < 0 || !e.getValue().isJsonPrimitive()) {
                    continue; // klient nie ma prawa podać pola, którego nie opisaliśmy
                }
                String value = e.getValue().getAsString();
                inputs.put(e.getKey(), value.length() > max ? value.substring(0, max) : value);
            }
        }
        boolean close = msg.has("close") && msg.get("close").getAsBoolean();
        if (close) {
            // The two-argument remove drops the entry only if it is still this window. It runs
            // before the callback, so a window the callback opens stays tracked.
            openGuis.remove(player.getUniqueId(), gui);
        }
        try {
            // The callback gets an immutable copy of the inputs.
            gui.handleClick(new Gui.Click(player, button, Map.copyOf(inputs)));
            if (close) {
                gui.handleClose(player);
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Błąd w obsłudze okna " + gui.id() + ": " + e);
        }
    }

    /** Klient zamknął GUI. */
    void onClosed(Player player, JsonObject msg) {
        Gui gui = openGuis.get(player.getUniqueId());
        if (gui == null || !msg.has("gui") || !gui.id().equals(msg.get("gui").getAsString())) {
            return;
        }
        openGuis.remove(player.getUniqueId());
        try {
            gui.handleClose(player);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Błąd w obsłudze zamknięcia okna " + gui.id() + ": " + e);
        }
    }

    /** Zapomina stan okien i HUD-ów gracza. */
    void forget(UUID player) {
        openGuis.remove(player);
        huds.remove(player);
    }
}
