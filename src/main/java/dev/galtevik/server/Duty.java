/*
 * Keeps a persistent set of administrators who have opted out of duty, so anyone holding the admin
 * permission who is not in that set counts as on duty. The constructor loads the set from
 * duty.yml, and each toggle rewrites the whole file. The set is a concurrent key set, so it can be
 * read while a toggle changes it. onCommand either lists the online players who are on duty, or
 * toggles the sender, tells the other on-duty admins, replies to the sender and calls
 * plugin.sendDuty.
 */
package dev.galtevik.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NonNull;

/**
 * Trwały przełącznik dyżuru administracji; UUID-y osób poza dyżurem
 * są zapisywane w duty.yml.
 */
final class Duty implements TabExecutor {
    /**
     * The same permission gates use of the command and is required to count as on duty.
     */
    static final String PERMISSION = "galtevik.admin.reports";

    private final GalteVikPlugin plugin;
    private final File file;
    /**
     * Only off-duty players are stored, so an admin missing from the set is on duty by default.
     */
    private final Set<UUID> offDuty = ConcurrentHashMap.newKeySet();

    Duty(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "duty.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // getStringList gives an empty list when the off-duty key is absent, so in that case
        // nobody starts off duty.
        for (String id : yaml.getStringList("off-duty")) {
            try {
                // Entries that are not valid UUIDs are skipped here and disappear at the next
                // save, because save writes only this set.
                offDuty.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Kto dostaje zgłoszenia i alerty: ma prawo administracji i nie jest off-duty. */
    boolean onDuty(Player p) {
        // Losing the permission puts a player off duty whatever the set holds, but their UUID
        // stays stored.
        return plugin.has(p, PERMISSION) && !offDuty.contains(p.getUniqueId());
    }

    /** Nazwy wszystkich graczy online, którzy są na dyżurze. */
    List<String> onDutyNames() {
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (onDuty(p)) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /** Przełącza gracza i zwraca nowy stan (true = teraz na dyżurze). */
    boolean toggle(Player p) {
        // remove returns true only when the player was off duty, which means they are now on duty.
        // Otherwise they were on duty, and the add below takes them off duty.
        boolean now = offDuty.remove(p.getUniqueId());
        if (!now) {
            offDuty.add(p.getUniqueId());
        }
        // The file is written before anyone is notified. A failed write is only logged, so the
        // change in memory stays in effect.
        save();
        plugin.audit().record(p.getName(), now ? "DUTY_ON" : "DUTY_OFF", p.getName(),
                now ? "na dyżurze" : "poza dyżurem", "game");
        // Powiadom pozostałych administratorów, którzy są na dyżurze.
        Component info = Component.text("[GalteVik] ", NamedTextColor.GOLD)
                .append(Component.text(p.getName() + (now ? " jest teraz na dyżurze" : " zszedł z dyżuru"),
                        NamedTextColor.GRAY));
        for (Player other : Bukkit.getOnlinePlayers()) {
            // This is an identity check that skips the player who toggled, since they get their
            // own reply in onCommand.
            if (other != p && onDuty(other)) {
                other.sendMessage(info);
            }
        }
        return now;
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // The whole set is written on every save; the order of the UUIDs follows the set's
        // iteration and is not fixed.
        yaml.set("off-duty", offDuty.stream().map(UUID::toString).toList());
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać duty.yml: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command,
                             @NonNull String label, String @NonNull [] args) {
        // Console senders and players without the permission are refused. Returning true stops
        // Bukkit from printing the usage text.
        if (!(sender instanceof Player p) || !plugin.has(p, PERMISSION)) {
            sender.sendMessage(Component.text(
                    "Dyżur jest dla administracji (" + PERMISSION + ").", NamedTextColor.RED));
            return true;
        }
        // Both "lista" and "list" show the roster. Any other argument falls through and toggles
        // like a bare command.
        if (args.length > 0 && (args[0].equalsIgnoreCase("lista") || args[0].equalsIgnoreCase("list"))) {
            List<String> names = onDutyNames();
            p.sendMessage(Component.text("Na dyżurze (" + names.size() + "): ", NamedTextColor.GOLD)
                    .append(Component.text(names.isEmpty() ? "nikt" : String.join(", ", names), NamedTextColor.WHITE)));
            return true;
        }
        boolean now = toggle(p);
        p.sendMessage(Component.text(now
                ? "Jesteś na dyżurze - dostajesz zgłoszenia i alerty."
                : "Jesteś poza dyżurem - zgłoszenia i alerty nie przychodzą.",
                now ? NamedTextColor.GREEN : NamedTextColor.GRAY));
        plugin.sendDuty(p);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NonNull CommandSender sender, @NonNull Command command,
                                      @NonNull String alias, String @NonNull [] args) {
        // Offers "lista" for the first argument whatever has been typed, and nothing after that.
        return args.length == 1 ? List.of("lista") : List.of();
    }
}
