// Stand-in server extension (GalteVik's stand-in server, not Paper): the stand-in plug-ins Essentials, CMI, Vault, the ban plug-ins and SkinsRestorer.
package standin;

import com.Zrips.CMI.CMI;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.earth2me.essentials.Essentials;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Offers the other plug-ins that GalteVik hands work to, by name for start(dir, names...) and stubs/run.sh, and the
 * punishments they share: bans on the server's ban list, kicks, and times such as 7d or 1h30m.
 */
public final class PluginStandins implements Extension {
    private static final Pattern TIME = Pattern.compile("(\\d+)([smhdw])");

    @Override
    public void register(StandinServer s) {
        s.standinPlugin(meta("Essentials", Essentials.class, "kick", "ban", "tempban", "mute", "jail", "unjail", "heal",
                "feed", "fly", "god", "nick", "eco", "afk", "sethome", "setjail"), Essentials::new);
        s.standinPlugin(meta("CMI", CMI.class, "cmi"), CMI::new);
        for (String name : List.of("LiteBans", "AdvancedBan", "BanManager"))
            s.standinPlugin(meta(name, BanStandin.class, "kick", "ban", "tempban", "mute", "tempmute", "unmute", "warn"),
                    BanStandin::new);
        s.standinPlugin(meta("LibertyBans", BanStandin.class, "libertybans"), BanStandin::new);
        s.standinPlugin(meta("Vault", PluginStandins.class), () -> new JavaPlugin() {
            @Override
            public void onEnable() {
                getServer().getServicesManager().register(Economy.class, new Economy(), this, ServicePriority.Normal);
            }
        });
        s.standinPlugin(meta("SkinsRestorer", PluginStandins.class, "skin"), () -> new JavaPlugin() {
            /** skin set NICK / skin clear: the player gets the textures of the premium account NICK (console's premium line) or none. */
            @Override
            public boolean onCommand(CommandSender sender, Command command, String label, String[] a) {
                if (!(sender instanceof Player p) || a.length == 0) return false;
                PlayerProfile profile = p.getPlayerProfile();
                profile.removeProperty("textures");
                String textures = a[0].equals("set") && a.length > 1 ? MojangStandin.textures(a[1], "http://127.0.0.1") : null;
                if (textures != null) profile.setProperty(new ProfileProperty("textures", textures));
                else if (a[0].equals("set") && a.length > 1) {
                    p.sendMessage("[SkinsRestorer] Nie ma konta premium " + a[1]);
                    return true;
                } else if (!a[0].equals("clear")) return false;
                p.setPlayerProfile(profile);
                p.sendMessage("[SkinsRestorer] " + String.join(" ", a));
                return true;
            }
        });
    }

    private static PluginMeta meta(String name, Class<?> main, String... commands) {
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        for (String c : commands) cmds.put(c, Map.of());
        return new PluginMeta(name, main.getName(), "standin", List.of(), cmds);
    }

    /** A time such as 30m, 7d or 1h30m; null when the text is not one. */
    public static Duration time(String text) {
        if (!text.toLowerCase(Locale.ROOT).matches("(\\d+[smhdw])+")) return null;
        Matcher m = TIME.matcher(text.toLowerCase(Locale.ROOT));
        long seconds = 0;
        while (m.find())
            seconds += Long.parseLong(m.group(1)) * switch (m.group(2)) {
                case "s" -> 1;
                case "m" -> 60;
                case "h" -> 3600;
                case "d" -> 86400;
                default -> 604800;
            };
        return Duration.ofSeconds(seconds);
    }

    /** The arguments from index from on, joined with spaces (a reason). */
    public static String rest(String[] args, int from) {
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /** Puts the name on the server's ban list (time null: for good) and kicks the player if online. */
    public static void ban(CommandSender by, String name, Duration time, String reason) {
        Server.KnownPlayer k = Bukkit.getServer().knownPlayer(name);
        BanEntry<PlayerProfile> entry = Bukkit.getServer().getProfileBans().addBan(new PlayerProfile(k.getUniqueId(), k.getName()),
                reason, time == null ? null : new Date(System.currentTimeMillis() + time.toMillis()), by.getName());
        Player p = Bukkit.getPlayerExact(name);
        if (p != null) p.kick(Server.banMessage(entry));
    }

    /** kick, heal, feed or fly (a toggle) of an online player, as Essentials and CMI do them; false when offline. */
    public static boolean onPlayer(String action, String name, String reason) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) return false;
        switch (action) {
            case "kick" -> p.kick(Component.text(reason));
            case "heal" -> {
                p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
                p.setFoodLevel(20);
            }
            case "feed" -> p.setFoodLevel(20);
            default -> p.setAllowFlight(!p.getAllowFlight());
        }
        return true;
    }
}
