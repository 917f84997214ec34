// Stand-in server (GalteVik's, not Paper): the ban plug-ins LiteBans, AdvancedBan, BanManager and LibertyBans, with the commands GalteVik hands punishments to.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * kick, ban, tempban, mute, tempmute, unmute and warn as commands of their own (litebans:ban ...), or as
 * sub-commands of libertybans. A time may follow the player's name; bans go to the server's ban list, mutes
 * (kept here) cancel the player's chat.
 */
public final class BanStandin extends JavaPlugin implements Listener {
    /** Player -> muted until (epoch millis; Long.MAX_VALUE for good). */
    private final Map<UUID, Long> mutes = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean sub = command.getName().equals("libertybans");
        String action = sub ? (args.length > 0 ? args[0] : "") : command.getName();
        String[] a = sub ? Arrays.copyOfRange(args, Math.min(1, args.length), args.length) : args;
        if (a.length == 0) return false;
        String name = a[0];
        Duration time = a.length > 1 ? PluginStandins.time(a[1]) : null;
        String reason = PluginStandins.rest(a, time != null ? 2 : 1);
        UUID id = Bukkit.getServer().knownPlayer(name).getUniqueId();
        Player p = Bukkit.getPlayerExact(name);
        switch (action) {
            case "kick" -> {
                if (!PluginStandins.onPlayer("kick", name, reason)) return false;
            }
            case "ban", "tempban" -> PluginStandins.ban(sender, name, time, reason);
            case "mute", "tempmute" -> mutes.put(id, time == null ? Long.MAX_VALUE : System.currentTimeMillis() + time.toMillis());
            case "unmute" -> {
                if (mutes.remove(id) == null) return false;
            }
            case "warn" -> {
                if (p == null) return false;
                p.sendMessage("[" + getName() + "] Warning: " + reason);
            }
            default -> {
                return false;
            }
        }
        sender.sendMessage("[" + getName() + "] " + action + " " + String.join(" ", a));
        return true;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Long until = mutes.get(event.getPlayer().getUniqueId());
        if (until == null || until < System.currentTimeMillis()) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("[" + getName() + "] You are muted");
    }
}
