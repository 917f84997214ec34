/*
 * Lets a player wear the skin of a premium account chosen by nick. If the plugin checked in the
 * constructor is enabled, the choice is forwarded to it as a player command. On an offline-mode
 * server without that plugin, signed textures are fetched over HTTP and written into the player's
 * profile. The command and choose validate the request, while apply runs fetch asynchronously and
 * hands the result back to the main thread. Successful choices are stored per UUID in skins.yml so
 * onJoin can apply them again, and fetched textures are cached in memory per lower-cased nick.
 */
package dev.galtevik.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/**
 * Skórki graczy.
 *
 * <p>Gdy obecny jest <b>SkinsRestorer</b>, GalteVik nie aplikuje nic samodzielnie -
 * przekazuje wybór do SR ({@code /skin set} / {@code /skin clear}).</p>
 *
 * <p>Gdy SR nie ma, na serwerze w trybie offline obsługujemy to sami: UUID z Mojang API,
 * properties z sessionservera, podmienione w {@code PlayerProfile}. Wybory graczy
 * trzymane są w {@code skins.yml}. Na serwerze premium nic tu nie robimy.</p>
 */
final class SkinService implements Listener, CommandExecutor {

    /**
     * Accepts 3 to 16 letters, digits or underscores, so a_b matches but ab or a-b do not. It is
     * checked before any HTTP request is made.
     */
    private static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /** Czas ważności textur w pamięci podręcznej (6 h). */
    private static final long CACHE_MS = 6 * 60 * 60 * 1000L;

    /**
     * value and signature come from the session server's textures property, and signature is null
     * when the response has none. at is the fetch time in milliseconds and is compared against
     * CACHE_MS.
     */
    private record Textures(String value, String signature, long at) {}

    private final GalteVikPlugin plugin;
    /**
     * One client is shared by all lookups, and each request also sets its own 8 s timeout, so a
     * slow response fails the future instead of leaving it pending.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Only successful lookups are stored, so a nick with no account is requested again on every
     * attempt.
     */
    private final Map<String, Textures> cache = new ConcurrentHashMap<>(); // nick → textury
    private final File file;
    /**
     * Loaded once at construction. All reads and writes go through this in-memory copy under
     * players.<uuid>, and save writes it back to the file.
     */
    private final YamlConfiguration saved;
    /**
     * Read only in the constructor, so enabling or disabling that plugin later changes nothing
     * until this service is created again.
     */
    private final boolean skinsRestorer;

    SkinService(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "skins.yml");
        this.saved = YamlConfiguration.loadConfiguration(file);
        this.skinsRestorer = Bukkit.getPluginManager().isPluginEnabled("SkinsRestorer");
        if (skinsRestorer) {
            plugin.getLogger().info("Skórki: wykryto SkinsRestorer - GalteVik przekazuje mu wybór skórki");
        }
    }

    /**
     * Read from the config on every call, so a config reload takes effect at once; the default is
     * true.
     */
    boolean enabled() {
        return plugin.getConfig().getBoolean("skins.enabled", true);
    }

    /**
     * MONITOR priority runs after the other join listeners. A saved choice wins. Without one, and
     * only if the profile has no textures yet, the player's own name is tried as a premium nick,
     * and a failure is dropped because no callback is passed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled() || skinsRestorer || Bukkit.getOnlineMode()) {
            return; // z SR albo na serwerze premium nic nie aplikujemy
        }
        Player player = event.getPlayer();
        String chosen = saved.getString("players." + player.getUniqueId());
        if (chosen != null) {
            apply(player, chosen, null);
        } else if (plugin.getConfig().getBoolean("skins.auto-premium", true) && !hasTextures(player)) {
            // brak wybranej i własnej skórki - próbujemy konta premium o tym samym nicku
            apply(player, player.getName(), null);
        }
    }

    /** Czy profil już ma properties tekstur - wtedy nie ruszamy. */
    private static boolean hasTextures(Player player) {
        return player.getPlayerProfile().getProperties().stream().anyMatch(p -> p.getName().equals("textures"));
    }

    /** Ustawia (albo, przy nicku {@code reset}, kasuje) skórkę gracza i ją utrwala. */
    void choose(Player player, String nick, Consumer<String> reply) {
        if (!enabled()) {
            reply.accept("§cSkórki GalteVik są wyłączone w config.yml (skins.enabled)");
            return;
        }
        if (skinsRestorer) {
            // The command runs as the player, so that plugin's permission checks apply to them.
            // reply is not called on this path.
            player.performCommand(nick.equalsIgnoreCase("reset") ? "skin clear" : "skin set " + nick);
            return;
        }
        if (Bukkit.getOnlineMode()) {
            reply.accept("§eSerwer działa w trybie premium - skórki ustawia się na minecraft.net albo w launcherze GalteVik");
            return;
        }
        // reset is matched case-insensitively and never reaches the NICK check.
        if (nick.equalsIgnoreCase("reset")) {
            // Setting null removes the saved key, and setTextures with null strips the textures
            // property from the live profile.
            saved.set("players." + player.getUniqueId(), null);
            save();
            setTextures(player, null);
            reply.accept("§aUsunięto wybraną skórkę");
            return;
        }
        if (!NICK.matcher(nick).matches()) {
            reply.accept("§cNieprawidłowy nick: " + nick);
            return;
        }
        // The choice is saved only after textures were found, so on failure the earlier saved nick
        // stays.
        apply(player, nick, ok -> {
            if (ok) {
                saved.set("players." + player.getUniqueId(), nick);
                save();
                plugin.getLogger().info("Skórka: " + player.getName() + " → " + nick);
                reply.accept("§aUstawiono skórkę gracza §f" + nick + "§a - inni widzą ją od razu, Ty po ponownym wejściu");
            } else {
                reply.accept("§cNie znaleziono konta premium o nicku §f" + nick);
            }
        });
    }

    /** Pobiera textury konta {@code nick} i podmienia je graczowi, na wątku głównym. */
    private void apply(Player player, String nick, @Nullable Consumer<Boolean> done) {
        // whenComplete may run on an HTTP thread, so the scheduler moves the profile change and
        // the callback to the main thread. An exception from fetch counts as a failure, the same
        // as a null result. If the player left in the meantime, nothing is applied but done still
        // receives ok.
        fetch(nick).whenComplete((tex, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
            boolean ok = err == null && tex != null;
            if (ok && player.isOnline()) {
                setTextures(player, tex);
            }
            if (done != null) {
                done.accept(ok);
            }
        }));
    }

    /** Zastępuje (albo przy {@code null} usuwa) property tekstur w profilu gracza. */
    private void setTextures(Player player, @Nullable Textures tex) {
        PlayerProfile profile = player.getPlayerProfile();
        // Removing first means a null tex leaves the profile without textures, and a new property
        // never sits next to an old one.
        profile.removeProperty("textures");
        if (tex != null) {
            profile.setProperty(new ProfileProperty("textures", tex.value(), tex.signature()));
        }
        player.setPlayerProfile(profile);
    }

    /** Nick → UUID (Mojang) → properties z sessionservera. Wynik trzymany w pamięci podręcznej. */
    private CompletableFuture<@Nullable Textures> fetch(String nick) {
        // Lower-casing makes Abc and abc share one cache entry. An entry stays fresh for
        // 21,600,000 ms; an older one is fetched again and replaced on success.
        String key = nick.toLowerCase(Locale.ROOT);
        Textures cached = cache.get(key);
        if (cached != null && System.currentTimeMillis() - cached.at() < CACHE_MS) {
            return CompletableFuture.completedFuture(cached);
        }
        // The nick is URL-encoded into the path of the profile API, whose base URL comes from
        // config.
        HttpRequest uuidReq = HttpRequest.newBuilder(URI.create(plugin.getConfig().getString("skins.mojang-api",
                "https://api.mojang.com") + "/users/profiles/minecraft/"
                + URLEncoder.encode(nick, StandardCharsets.UTF_8))).timeout(Duration.ofSeconds(8)).build();
        return http.sendAsync(uuidReq, HttpResponse.BodyHandlers.ofString()).thenCompose(r -> {
            // Any status other than 200, as for an unknown nick, yields null without a second
            // request.
            if (r.statusCode() != 200) {
                return CompletableFuture.completedFuture(null);
            }
            // A body without an id field throws here. That completes the future exceptionally, and
            // apply then reports failure.
            String id = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
            // unsigned=false asks the session server to include the signature along with the
            // textures value.
            HttpRequest profileReq = HttpRequest.newBuilder(URI.create(
                    plugin.getConfig().getString("skins.session-server", "https://sessionserver.mojang.com")
                    + "/session/minecraft/profile/" + id + "?unsigned=false"))
                    .timeout(Duration.ofSeconds(8)).build();
            return http.sendAsync(profileReq, HttpResponse.BodyHandlers.ofString()).thenApply(pr -> {
                if (pr.statusCode() != 200) {
                    return null;
                }
                JsonObject profile = JsonParser.parseString(pr.body()).getAsJsonObject();
                // Only the first property named textures is used. A profile without one returns
                // null and is not cached.
                for (JsonElement el : profile.getAsJsonArray("properties")) {
                    JsonObject p = el.getAsJsonObject();
                    if ("textures".equals(p.get("name").getAsString())) {
                        Textures tex = new Textures(p.get("value").getAsString(),
                                p.has("signature") ? p.get("signature").getAsString() : null, System.currentTimeMillis());
                        cache.put(key, tex);
                        return tex;
                    }
                }
                return null;
            });
        });
    }

    /**
     * A write failure is only logged, so the in-memory choice stays active even though the file
     * was not updated.
     */
    private void save() {
        try {
            saved.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać skins.yml: " + e.getMessage());
        }
    }

    /**
     * With one argument the sender changes their own skin. With two, the second names an online
     * player and needs galtevik.admin.skin, and the console must always give both. For example,
     * <nick> <player> from an admin sets that player's skin. Every path returns true, so the
     * server never prints its own usage text.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("§dUżycie: §f/" + label + " <nick konta premium> §7albo §f/" + label + " reset");
            return true;
        }
        Player target;
        if (args.length >= 2) {
            // skórka innego gracza - tylko z uprawnieniem
            if (!sender.hasPermission("galtevik.admin.skin")) {
                sender.sendMessage("§cBrak uprawnienia galtevik.admin.skin");
                return true;
            }
            // getPlayerExact needs the full name; a prefix finds nobody.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("§cGracz " + args[1] + " nie jest online");
                return true;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage("§cPodaj gracza: /" + label + " <nick> <gracz>");
            return true;
        }
        choose(target, args[0], sender::sendMessage);
        return true;
    }

    /**
     * Returns the nick saved for this UUID, or null if none was chosen or it was reset.
     */
    @Nullable String chosen(UUID player) {
        return saved.getString("players." + player);
    }
}
