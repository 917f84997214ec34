/*
 * Shows a GalteVik client a live demo of server-driven UI. It sends a toast, starts a
 * once-per-second timer that redraws a pinned HUD countdown, and opens a shop window whose two buy
 * buttons go through buy(). Other clients only get an error message.
 */
package dev.galtevik.server;

import dev.galtevik.server.api.Gui;
import dev.galtevik.server.api.HudElement;
import dev.galtevik.server.api.GalteVikApi;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Demo GalteVik API - pokazuje gotowe elementy UI wysylane z serwera:
 * HUD, okno i powiadomienia toast.
 */
final class ApiDemo {

    /**
     * The countdown length, and also the divisor that turns the remaining seconds into the bar's
     * fill.
     */
    private static final int SECONDS = 30;

    private ApiDemo() {}

    /**
     * Stops at the hasGalteVik check, so nothing is scheduled or opened for other clients.
     */
    static void run(GalteVikPlugin plugin, GalteVikApi api, Player player) {
        if (!api.hasGalteVik(player)) {
            player.sendMessage(Component.text("Demo działa tylko w kliencie GalteVik.", NamedTextColor.RED));
            return;
        }
        api.toast(player, "&dGalteVik API", "Demo: HUD, okno i powiadomienia z serwera");

        // HUD przypiety z odliczaniem, odswiezany co sekunde
        int[] left = {SECONDS};
        // One-element arrays let the lambda change the counter and cancel its own task; task[0] is
        // read only on a later tick, after it has been assigned.
        BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // left goes 30 down to 0, giving 31 draws; once it reaches -1, or the player leaves,
            // the task cancels and the HUD is removed by the same id.
            if (!player.isOnline() || left[0] < 0) {
                task[0].cancel();
                api.removeHud(player, "demo_event");
                return;
            }
            // Example: with 15 s left the bar fill is 15/30 = 0.5 and its label is "15 s"; the
            // player count row is recomputed each tick.
            api.showHud(player, HudElement.builder("demo_event")
                    .anchor(HudElement.Anchor.TOP_CENTER).offset(0, 6)
                    .icon("minecraft:clock").title("Event: Drop party").subtitle("&7na spawnie")
                    .chip("LIVE")
                    .bar(left[0] / (float) SECONDS, "#8B5CF6", left[0] + " s")
                    .row("Gracze", String.valueOf(Bukkit.getOnlinePlayers().size()))
                    .row("Nagroda", "&b64× diament")
                    .build());
            left[0]--;
        }, 0L, 20L);

        // The "code" input is what buy() reads back through click.input, and the "close" button
        // shuts the window, which triggers onClose.
        api.openGui(player, Gui.builder("demo_shop", "&dSklep serwera")
                .subtitle("&7Przykładowe okno wysłane przez plugin")
                .item("minecraft:diamond", "&b&lVIP &7- kolorowy nick, /kit vip, 2 działki")
                .item("minecraft:netherite_ingot", "&d&lSVIP &7- wszystko z VIP + /fly na spawnie")
                .separator()
                .header("Kod rabatowy")
                .input("code", "np. GALTEVIK10")
                .bar(0.7f, "#4ADE80", "Cel serwera: 70%")
                .row(Gui.button("vip", "Kup VIP").primary(), Gui.button("svip", "Kup SVIP").primary())
                .button(Gui.button("close", "Zamknij").ghost().closes())
                .onClick("vip", c -> buy(api, c, "VIP"))
                .onClick("svip", c -> buy(api, c, "SVIP"))
                .onClose(p -> p.sendMessage(Component.text("[GalteVik demo] Zamknięto okno", NamedTextColor.GRAY)))
                .build());
    }

    /**
     * A blank code is shown as "brak". Only a chat message and a toast are sent, and nothing is
     * bought.
     */
    private static void buy(GalteVikApi api, Gui.Click click, String rank) {
        String code = click.input("code").isBlank() ? "brak" : click.input("code");
        click.player().sendMessage(Component.text(
                "[GalteVik demo] Kliknięto " + rank + ", kod: " + code, NamedTextColor.LIGHT_PURPLE));
        api.toast(click.player(), "&a" + rank, "To tylko demo - nic nie kupiono (kod: " + code + ")");
    }
}
