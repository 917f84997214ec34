/*
 * Lets permitted players write & colour codes on signs and in books. When a sign is edited, lines
 * with codes are replaced by coloured components, and the typed text is kept in the block's
 * persistent data, one key per side. When a permitted player opens that sign, a block update sent
 * only to them shows the typed text again so the codes can be edited. Signed books have pages with
 * codes converted once, at signing.
 */
package dev.galtevik.server;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Legacy &amp; colour codes for signs and books. Real signs hold plain text
 * with &amp; meaning nothing; the raw text (codes kept) is stashed in the
 * sign's persistent data and the blocks carry the coloured components, so the
 * codes survive in the world. Books get the same treatment when signed.
 */
final class TextColors implements Listener {

    static final String SIGNS = "galtevik.signs.color";
    static final String BOOKS = "galtevik.books.color";

    /**
     * Reads codes such as "&c", and hex colours written as "&#rrggbb".
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&').hexCharacter('#').hexColors().build();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final GalteVikPlugin plugin;
    private final NamespacedKey front;
    private final NamespacedKey back;

    TextColors(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.front = new NamespacedKey(plugin, "raw_front");
        this.back = new NamespacedKey(plugin, "raw_back");
    }

    /** Translate &amp; codes without ever running user input through MiniMessage. */
    static Component colorize(String text) {
        return LEGACY.deserialize(text);
    }

    private static boolean hasCodes(String text) {
        // The '&' check skips parsing for most text. Text counts as coded only when parsing
        // changes it, so an '&' that forms no code leaves the line untouched.
        return text.indexOf('&') >= 0 && !LEGACY.deserialize(text).equals(Component.text(text));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (!plugin.has(event.getPlayer(), SIGNS)) return;
        List<String> raw = new ArrayList<>();
        boolean colored = false;
        for (int i = 0; i < event.lines().size(); i++) {
            Component line = event.line(i);
            // Lines are flattened to plain text, so styling already on a line is dropped and only
            // codes decide its colour.
            String text = line == null ? "" : PLAIN.serialize(line);
            raw.add(text);
            if (hasCodes(text)) {
                event.line(i, LEGACY.deserialize(text));
                colored = true;
            }
        }
        Block block = event.getBlock();
        NamespacedKey key = event.getSide() == Side.FRONT ? front : back;
        // Null when no line had codes, which tells the task to clear raw text left from an earlier
        // coloured edit.
        String joined = colored ? String.join("\n", raw) : null;
        // The raw text is kept in the sign's data and put back when the sign is opened for editing.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!(block.getState() instanceof Sign sign)) return;
            PersistentDataContainer pdc = sign.getPersistentDataContainer();
            if (joined != null) {
                pdc.set(key, PersistentDataType.STRING, joined);
            } else {
                // With nothing stored, the block is not rewritten.
                if (!pdc.has(key)) return;
                pdc.remove(key);
            }
            sign.update(true, false);
        });
    }

    /**
     * At MONITOR with ignoreCancelled this runs last, and only for opens that go ahead; the real
     * sign is not modified.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(PlayerOpenSignEvent event) {
        if (!plugin.has(event.getPlayer(), SIGNS)) return;
        Sign current = event.getSign();
        String raw = current.getPersistentDataContainer().get(
                event.getSide() == Side.FRONT ? front : back, PersistentDataType.STRING);
        if (raw == null || !(current.getBlock().getState() instanceof Sign copy)) return;
        // The -1 limit keeps trailing empty lines, so "a\n\n\n" yields four entries. Lines beyond
        // the stored ones are shown blank.
        String[] lines = raw.split("\n", -1);
        SignSide side = copy.getSide(event.getSide());
        for (int i = 0; i < 4; i++) {
            side.line(i, Component.text(i < lines.length ? lines[i] : ""));
        }
        // Only the opening player sees the typed text while the world keeps the coloured lines.
        // Saving the edit runs onSign again.
        event.getPlayer().sendBlockUpdate(copy.getLocation(), copy);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent event) {
        // Unsigned edits keep their codes as typed; conversion happens only when the book is
        // signed.
        if (!event.isSigning() || !plugin.has(event.getPlayer(), BOOKS)) return;
        BookMeta meta = event.getNewBookMeta();
        List<Component> pages = new ArrayList<>();
        boolean changed = false;
        for (Component page : meta.pages()) {
            String text = PLAIN.serialize(page);
            if (hasCodes(text)) {
                pages.add(LEGACY.deserialize(text));
                changed = true;
            } else {
                // Pages without codes keep their original component. If no page changed, the meta
                // is left as it was.
                pages.add(page);
            }
        }
        if (!changed) return;
        event.setNewBookMeta(meta.pages(pages));
    }
}
