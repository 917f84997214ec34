package dev.galtevik.server;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.jspecify.annotations.Nullable;

/**
 * Wykryta wtyczka do banow i skladnia jej komend. LiteBans, AdvancedBan i
 * BanManager dostaja komendy z namespace ({@code litebans:ban}) i osobne
 * {@code tempban} / {@code tempmute}; LibertyBans ma podkomendy
 * ({@code libertybans ban <gracz> <czas> <powod>}). Brak wtyczki => null.
 */
record BanPlugin(String name, String prefix, boolean subcommands) {

    /**
     * The first enabled plugin wins in this order. For example LiteBans is chosen over LibertyBans
     * when both are present.
     */
    static @Nullable BanPlugin detect() {
        PluginManager pm = Bukkit.getPluginManager();
        if (pm.isPluginEnabled("LiteBans")) return new BanPlugin("LiteBans", "litebans:", false);
        if (pm.isPluginEnabled("AdvancedBan")) return new BanPlugin("AdvancedBan", "advancedban:", false);
        if (pm.isPluginEnabled("BanManager")) return new BanPlugin("BanManager", "banmanager:", false);
        // The prefix ends in a space, so the action becomes a subcommand: "libertybans ban Steve
        // 1d spam".
        if (pm.isPluginEnabled("LibertyBans")) return new BanPlugin("LibertyBans", "libertybans ", true);
        return null;
    }

    private String cmd(String action, String rest) {
        // strip() drops the trailing space an empty reason leaves. For example kick("Steve", "")
        // gives "litebans:kick Steve".
        return prefix + action + " " + rest.strip();
    }

    String kick(String player, String reason) {
        return cmd("kick", player + " " + reason);
    }

    String ban(String player, @Nullable String time, String reason) {     // time == null -> bezterminowy
        if (time == null) return cmd("ban", player + " " + reason);
        // Non-subcommand plugins get a separate command, e.g. "litebans:tempban Steve 7d cheats".
        return subcommands
                ? cmd("ban", player + " " + time + " " + reason)
                : cmd("tempban", player + " " + time + " " + reason);
    }

    String mute(String player, @Nullable String time, String reason) {
        if (time == null) return cmd("mute", player + " " + reason);
        return subcommands
                ? cmd("mute", player + " " + time + " " + reason)
                : cmd("tempmute", player + " " + time + " " + reason);
    }

    String unmute(String player) {
        return cmd("unmute", player);
    }

    String warn(String player, String reason) {
        return cmd("warn", player + " " + reason);
    }
}
