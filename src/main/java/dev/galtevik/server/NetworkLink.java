/*
 * Keeps an outbound WebSocket link from this server to a launcher relay, identified by an id and
 * secret that are generated once and stored in the plugin config. The launcher sends typed JSON
 * messages. Confirmation and listing messages go straight to plugin services. A "relay" message
 * carries an admin request: its nick is resolved to this server's UUID, the admin's permissions
 * are checked, and the request is dispatched on the main thread to the matching feature. Every
 * reply carries the relay's conn and req values and goes through one serialized send chain. A
 * status message goes out on connect and every minute, and closes or errors trigger reconnects
 * with a growing delay until stop() is called.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Połączenie GalteVik z launcherem: plugin łączy się wychodząco (WebSocket), launcher przekazuje
 * żądania admina, a plugin wykonuje je w imieniu tego admina i odsyła odpowiedzi tym samym kanałem.
 */
final class NetworkLink implements WebSocket.Listener {

    private final GalteVikPlugin plugin;
    private final @Nullable LuckPermsPanel panel;
    private final MapService map;
    private final ChatService chat;
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;
    private final String id;
    private final String secret;
    private final String name;
    private final boolean allowOffline;

    /**
     * Null while disconnected. It is set only in onOpen and cleared in scheduleReconnect, so
     * connected(), sendStatus and sendRaw read it as the live link.
     */
    private volatile @Nullable WebSocket socket;
    private volatile boolean stopped;
    /**
     * Count of consecutive failed attempts that drives the reconnect delay; onOpen resets it to
     * zero.
     */
    private int retry;
    /**
     * Collects the text fragments of one message until onText sees last=true.
     */
    private final StringBuilder partial = new StringBuilder();

    NetworkLink(GalteVikPlugin plugin, @Nullable LuckPermsPanel panel, MapService map, ChatService chat) {
        this.plugin = plugin;
        this.panel = panel;
        this.map = map;
        this.chat = chat;
        FileConfiguration c = plugin.getConfig();
        // Runs only when no id is stored: it creates a hyphen-free random UUID (32 hex characters)
        // and a 32-byte random secret hex-encoded to 64 characters. Saving the config makes later
        // starts reuse both values. The secret is regenerated only together with the id.
        if (c.getString("network.id", "").isBlank()) {
            c.set("network.id", java.util.UUID.randomUUID().toString().replace("-", ""));
            byte[] secret = new byte[32];
            new java.security.SecureRandom().nextBytes(secret);
            c.set("network.secret", java.util.HexFormat.of().formatHex(secret));
            plugin.saveConfig();
        }
        this.url = c.getString("network.url", "wss://launcher-relay.example/api/ws");
        this.id = c.getString("network.id");
        this.secret = c.getString("network.secret");
        // The default name is the MOTD with every section-sign formatting pair (the sign plus one
        // character) removed and then trimmed; connect() substitutes "Serwer" if it ends up blank.
        this.name = c.getString("network.name", org.bukkit.Bukkit.getServer().getMotd()
                .replaceAll("§.", "").trim());
        this.allowOffline = c.getBoolean("network.allow-offline-admins", false);
    }

    /** Kod serwera widoczny w komendzie /galtevik kod. */
    String code() {
        // The same value is sent to the relay as the id query parameter.
        return id;
    }

    boolean connected() {
        // Reports true from onOpen until the next close, error or failed connect.
        return socket != null;
    }

    void start() {
        // The first attempt runs asynchronously; failures reschedule themselves through
        // scheduleReconnect.
        connect();
        // status co minutę, pierwszy po 30 s
        org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, this::sendStatus, 600L, 1200L);
    }

    /**
     * Wysyła launcherowi status serwera: dane do publicznego listingu (jeśli włączony)
     * i ogłoszenie rekrutacyjne (jeśli włączone).
     */
    private void sendStatus() {
        // The socket is read once into a local so that a concurrent disconnect cannot null it
        // between the check and the send; with no link the status is simply skipped.
        WebSocket s = socket;
        if (s == null) return;
        FileConfiguration c = plugin.getConfig();
        String address = c.getString("network.public-listing.address", "").trim();
        // Serwer jest listowany publicznie tylko po włączeniu w konfiguracji i podaniu adresu
        boolean listed = c.getBoolean("network.public-listing.enabled", false) && !address.isBlank();
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "status");
        msg.addProperty("public", listed);
        if (listed) {
            msg.addProperty("address", address);
            msg.addProperty("description", c.getString("network.public-listing.description", "").trim());
            // Counts only players not hidden by plugin.isVanished, so the public count never
            // includes vanished staff.
            msg.addProperty("players", org.bukkit.Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !plugin.isVanished(p)).count());
            msg.addProperty("max", org.bukkit.Bukkit.getMaxPlayers());
            msg.addProperty("version", org.bukkit.Bukkit.getMinecraftVersion());
            msg.addProperty("plugin", plugin.getPluginMeta().getVersion());
        }
        // Rekrutacja: ogłoszenie o szukaniu członków administracji, niezależne od listingu
        if (c.getBoolean("recruitment.enabled", false)
                && !c.getString("recruitment.title", "").isBlank()) {
            JsonObject r = new JsonObject();
            r.addProperty("title", c.getString("recruitment.title", "").trim());
            r.addProperty("text", c.getString("recruitment.text", "").trim());
            JsonArray roles = new JsonArray();
            c.getStringList("recruitment.roles").forEach(roles::add);
            r.add("roles", roles);
            r.addProperty("link", c.getString("recruitment.link", "").trim());
            msg.add("recruitment", r);
            // An unlisted server still reports its player count when recruiting, so the
            // recruitment notice carries it either way.
            if (!listed) {
                msg.addProperty("players", org.bukkit.Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !plugin.isVanished(p)).count());
            }
        }
        sendRaw(msg);
    }

    void stop() {
        // The flag is set before closing, so the onClose that follows clears the socket without
        // scheduling a reconnect, and any already-scheduled connect() returns immediately.
        stopped = true;
        WebSocket s = socket;
        if (s != null) s.sendClose(WebSocket.NORMAL_CLOSURE, "stop");
    }

    private void connect() {
        if (stopped) return;
        // Appends with "&" when the configured URL already has a query string and with "?"
        // otherwise. Only the name is URL-encoded; id and secret are appended as stored.
        String full = url + (url.contains("?") ? "&" : "?")
                + "role=server&id=" + id + "&secret=" + secret
                + "&name=" + java.net.URLEncoder.encode(name.isBlank() ? "Serwer" : name, StandardCharsets.UTF_8);
        http.newWebSocketBuilder()
                .buildAsync(URI.create(full), this)
                .whenComplete((ws, err) -> {
                    // Only a failed handshake is handled here; a successful one continues in
                    // onOpen.
                    if (err != null) scheduleReconnect(err.getMessage());
                });
    }

    private void scheduleReconnect(@Nullable String reason) {
        socket = null;
        if (stopped) return;
        // Backoff doubles from 5 s: with retry 0,1,2,3 the delay is 5,10,20,40 s; from retry 4 on,
        // 5<<4 = 80 is capped to 60 s.
        long delay = Math.min(60, 5L << Math.min(retry++, 4));
        // After the increment, retry is 1 only on the first failure since start or the last
        // successful open, so one outage logs a single line.
        if (retry == 1) plugin.getLogger().info("GalteVik Network: brak połączenia (" + reason + ") - ponawiam co " + delay + " s");
        // Runs connect() on the common pool after the delay, not on the Bukkit thread.
        CompletableFuture.delayedExecutor(delay, TimeUnit.SECONDS).execute(this::connect);
    }

    @Override
    public void onOpen(WebSocket ws) {
        socket = ws;
        retry = 0;
        plugin.getLogger().info("GalteVik Network: połączono - panel LuckPerms i mapa w launcherze aktywne (kod serwera: /galtevik kod)");
        // The status read touches config and online players, so it is sent from the main thread
        // rather than the WebSocket thread.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, this::sendStatus);
        // The default onOpen requests the first message; without it no onText would ever be
        // delivered.
        WebSocket.Listener.super.onOpen(ws);
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            String text = partial.toString();
            // The buffer is emptied before parsing, so a malformed message does not leak into the
            // next one.
            partial.setLength(0);
            try {
                // Runs on the WebSocket thread; handlers that touch Bukkit state hop to the main
                // thread themselves.
                handle(JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException e) {
                // Catches non-JSON text, non-object roots and relay messages missing conn, user,
                // payload or a valid UUID (NullPointerException, IllegalArgumentException), so one
                // bad message is logged and the link stays up.
                plugin.getLogger().warning("GalteVik Network: zła wiadomość - " + e.getMessage());
            }
        }
        // The listener receives one invocation per request, so each fragment asks for the next.
        // Returning null is fine because the data was already copied into partial.
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
        // Also reached after stop(); scheduleReconnect then only clears the socket.
        scheduleReconnect(status + " " + reason);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        scheduleReconnect(error.getMessage());
    }

    /** Wychodzące wiadomości idą szeregowo - sendText nie dopuszcza wysyłek równoległych. */
    private java.util.concurrent.CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    /** Wysyła wiadomość serwera do launchera. */
    void sendServer(JsonObject msg) {
        // Lets other services push their own messages through the same ordered chain.
        sendRaw(msg);
    }

    private synchronized void sendRaw(JsonObject msg) {
        WebSocket s = socket;
        if (s == null) return;
        String text = msg.toString();
        // handle() discards the previous send's failure so one failed send does not block later
        // ones, and thenCompose starts this send only after the previous completes. Queued sends
        // keep the socket captured when they were queued.
        sending = sending.handle((v, e) -> null).thenCompose(v -> s.sendText(text, true));
    }

    private void handle(JsonObject msg) {
        // A missing "t" yields "", which matches no branch and is ignored by the relay check
        // below.
        String t = msg.has("t") ? msg.get("t").getAsString() : "";
        // Wynik potwierdzenia logowania admina
        if ("login_confirm_result".equals(t)) {
            // Called directly on the WebSocket thread, unlike discordConfirmed below.
            plugin.adminConfirm().result(
                    msg.has("id") ? msg.get("id").getAsString() : "",
                    msg.has("status") ? msg.get("status").getAsString() : "");
            return;
        }
        // Weryfikacja listingu serwera: launcher zapowiada token, potem oddaje wynik
        if ("listing_verify".equals(t)) {
            plugin.listingVerify().expect(msg.has("token") ? msg.get("token").getAsString() : "");
            return;
        }
        if ("listing_result".equals(t)) {
            plugin.listingVerify().result(msg);
            return;
        }
        // Potwierdzenie awansu admina przez Discorda
        if ("server_admin_ok".equals(t)) {
            String uuid = msg.has("uuid") ? msg.get("uuid").getAsString() : "";
            boolean linked = msg.has("linked") && msg.get("linked").getAsBoolean();
            // discordConfirmed runs on the main thread; uuid is "" when absent, and linked is
            // false when absent.
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> plugin.discordConfirmed(uuid, linked));
            return;
        }
        // Any other unknown type is dropped silently.
        if (!"relay".equals(t)) return;

        // conn is required and req is optional; both are echoed back unchanged in every
        // relay_reply.
        long conn = msg.get("conn").getAsLong();
        String req = msg.has("req") ? msg.get("req").getAsString() : "";
        JsonObject user = msg.getAsJsonObject("user");
        JsonObject payload = msg.getAsJsonObject("payload");

        UUID launcherId = UUID.fromString(user.get("uuid").getAsString());
        String nick = user.get("name").getAsString();
        // A missing "verified" flag counts as unverified, which handleAs rejects unless offline
        // admins are allowed.
        boolean verified = user.has("verified") && user.get("verified").getAsBoolean();
        String type = payload.has("t") ? payload.get("t").getAsString() : "";

        // UUID z launchera może się różnić od UUID gracza na serwerze offline-mode,
        // więc uprawnienia sprawdzamy po UUID ustalonym na tym serwerze po nicku.
        serverUuid(launcherId, nick).thenAccept(uuid -> handleAs(uuid, nick, verified, type, conn, req, payload));
    }

    /**
     * UUID gracza na tym serwerze: gracz online, w online-mode UUID z launchera,
     * w offline-mode baza LuckPerms, a w ostateczności UUID offline z nicku.
     */
    private java.util.concurrent.CompletableFuture<UUID> serverUuid(UUID launcherId, String nick) {
        java.util.concurrent.CompletableFuture<UUID> out = new java.util.concurrent.CompletableFuture<>();
        // Player lookups and the online-mode check need the main thread; every branch completes
        // out exactly once.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // Matches the nick exactly, so an online player's real UUID wins over anything the
            // launcher claims.
            org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayerExact(nick);
            if (online != null) {
                out.complete(online.getUniqueId());
                return;
            }
            if (org.bukkit.Bukkit.getOnlineMode()) {
                out.complete(launcherId); // online-mode: launcher i serwer mają to samo UUID
                return;
            }
            // Computes the name-based UUID that offline-mode servers derive from "OfflinePlayer:"
            // plus the nick, used as the final fallback.
            UUID computed = UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
            if (panel == null) {
                out.complete(computed);
                return;
            }
            // A user unknown to LuckPerms (null) or a failed lookup both fall back to the computed
            // UUID, so the future never stays pending.
            panel.api().getUserManager().lookupUniqueId(nick).thenAccept(found -> {
                out.complete(found != null ? found : computed);
            }).exceptionally(e -> {
                out.complete(computed);
                return null;
            });
        });
        return out;
    }

    private void handleAs(UUID uuid, String nick, boolean verified, String type,
                          long conn, String req, JsonObject payload) {
        // Wirtualny „admin" reprezentujący admina z launchera - odpowiedź wychodzi przez WS
        LuckPermsPanel.Admin admin = new LuckPermsPanel.Admin() {
            private final java.util.Map<String, Boolean> perms = new java.util.HashMap<>();

            @Override
            public UUID id() {
                return uuid;
            }

            @Override
            public String name() {
                return nick + " (launcher)";
            }

            /**
             * Sprawdza uprawnienie; dla węzłów galtevik.* uznaje też stary prefiks lumina.*.
             * Wyniki są zapamiętywane na czas obsługi jednego żądania.
             */
            @Override
            public boolean has(String permission) {
                // Each node is resolved once per request; the checks in handleAs ask several
                // nodes, some of them twice.
                return perms.computeIfAbsent(permission, p -> {
                    org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(uuid);
                    // For an online player, the plugin's own check decides and LuckPerms data is
                    // not consulted.
                    if (online != null) return plugin.has(online, p);
                    // Gracz poza serwerem: uprawnienia z LuckPerms, a bez LuckPerms - status operatora
                    if (panel == null) return org.bukkit.Bukkit.getOfflinePlayer(uuid).isOp();
                    net.luckperms.api.model.user.User u = panel.api().getUserManager().getUser(uuid);
                    // Returns false when the user is not loaded, which is why handleAs loads the
                    // user before checking anything.
                    if (u == null) return false;
                    net.luckperms.api.cacheddata.CachedPermissionData data = u.getCachedData()
                            .getPermissionData(panel.api().getContextManager().getStaticQueryOptions());
                    // For example, galtevik.admin.map is also accepted as lumina.admin.map. Nodes
                    // outside galtevik.* are simply checked twice under the same name.
                    String old = p.startsWith("galtevik.") ? "lumina." + p.substring("galtevik.".length()) : p;
                    // Either the new node or its mapped old name grants the permission.
                    return data.checkPermission(p).asBoolean() || data.checkPermission(old).asBoolean();
                });
            }

            @Override
            public boolean vanished() {
                return false; // admin z launchera nie jest obecny na tym serwerze
            }

            @Override
            public void send(JsonObject reply) {
                JsonObject out = new JsonObject();
                out.addProperty("t", "relay_reply");
                // conn and req let the relay route the reply to the right launcher connection and
                // request.
                out.addProperty("conn", conn);
                out.addProperty("req", req);
                out.add("payload", reply);
                sendRaw(out);
            }
        };

        // Rejected before any LuckPerms load; setting network.allow-offline-admins lets unverified
        // launcher accounts through.
        if (!verified && !allowOffline) {
            admin.send(error("Konto offline nie może zarządzać serwerem z launchera - zaloguj się kontem Microsoft"));
            return;
        }
        // Cache LuckPerms musi być załadowany, zanim panel sprawdzi grupę
        java.util.concurrent.CompletableFuture<?> load = panel != null
                ? panel.api().getUserManager().loadUser(uuid, nick)
                : java.util.concurrent.CompletableFuture.completedFuture(null);
        // loadUser completes off the main thread; runTask brings all permission checks and feature
        // calls back onto it. Without LuckPerms, the completed future runs the same path
        // immediately.
        load.thenAccept(u -> org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // ranks includes full, so the luckperms node alone also grants rank management; both
            // are false without LuckPerms.
            boolean full = panel != null && admin.has("galtevik.admin.luckperms");
            boolean ranks = panel != null && (full || admin.has("galtevik.admin.ranks"));
            boolean mapAccess = admin.has("galtevik.admin.map");
            boolean chatAccess = admin.has("galtevik.admin.chat");
            boolean reportsAccess = admin.has("galtevik.admin.reports");
            // The ping answers with a summary of what this admin may open, plus server state, so
            // the launcher can build its menu.
            if (type.equals("lp_ping")) {
                JsonObject pong = new JsonObject();
                pong.addProperty("t", "pong");
                pong.addProperty("server", name);
                pong.addProperty("full", full);
                pong.addProperty("ranks", ranks);
                pong.addProperty("map", mapAccess);
                pong.addProperty("chat", chatAccess);
                pong.addProperty("reports", reportsAccess);
                pong.addProperty("staffchat", admin.has("galtevik.staffchat")); // czat administracji
                pong.addProperty("audit", admin.has("galtevik.admin.audit")); // archiwum + statystyki
                // Console and files are reported as usable only when the feature is enabled and
                // the node is held; the *Enabled fields tell the two cases apart.
                pong.addProperty("console", plugin.console().enabled() && admin.has("galtevik.admin.console"));
                pong.addProperty("consoleEnabled", plugin.console().enabled());
                pong.addProperty("files", plugin.files().enabled() && admin.has("galtevik.admin.files"));
                pong.addProperty("filesEnabled", plugin.files().enabled());
                pong.addProperty("luckperms", panel != null); // czy LuckPerms w ogóle jest na serwerze
                // Unlike the status message, this count includes vanished players.
                pong.addProperty("players", org.bukkit.Bukkit.getOnlinePlayers().size());
                pong.addProperty("maxPlayers", org.bukkit.Bukkit.getMaxPlayers());
                // TPS (średnia z ostatniej minuty, 20.0 = idealnie)
                pong.addProperty("tps", Math.round(Math.min(20.0, org.bukkit.Bukkit.getTPS()[0]) * 10.0) / 10.0);
                // Dyżur + otwarte raporty - tylko dla widzących raporty
                if (reportsAccess) {
                    pong.addProperty("reportsOpen", plugin.reports().openCount());
                    JsonArray duty = new JsonArray();
                    plugin.duty().onDutyNames().forEach(duty::add);
                    pong.add("duty", duty);
                    JsonObject newest = plugin.reports().newestOpen();
                    if (newest != null) pong.add("newestReport", newest);
                }
                if (admin.has("galtevik.admin.freeze")) {
                    // Aktualna lista zamrożonych graczy
                    JsonArray frozen = new JsonArray();
                    plugin.freeze().frozenNames().forEach(frozen::add);
                    pong.add("frozen", frozen);
                }
                admin.send(pong);
                return;
            }
            if (type.startsWith("reports_")) {
                if (!reportsAccess) {
                    admin.send(error("Brak uprawnienia galtevik.admin.reports na tym serwerze"));
                    return;
                }
                Reports rep = plugin.reports();
                if (type.equals("reports_action")) {
                    // A missing id is passed on as -1, and a missing reply as null.
                    int id = payload.has("id") ? payload.get("id").getAsInt() : -1;
                    Moderation.Result res = rep.remoteAction(nick, id,
                            payload.has("action") ? payload.get("action").getAsString() : "",
                            payload.has("reply") ? payload.get("reply").getAsString() : null);
                    JsonObject out = new JsonObject();
                    out.addProperty("t", "action_result");
                    out.addProperty("ok", res.ok());
                    out.addProperty("message", res.message());
                    admin.send(out);
                }
                admin.send(rep.list()); // po akcji i przy każdym otwarciu - pełna lista
                return;
            }
            if (type.startsWith("staffchat_")) {
                if (!admin.has("galtevik.staffchat")) {
                    admin.send(error("Brak uprawnienia galtevik.staffchat na tym serwerze"));
                    return;
                }
                // Only staffchat_send posts a message; every staffchat_ type then returns history
                // after "after", which is 0 when absent.
                if (type.equals("staffchat_send") && payload.has("text")) {
                    plugin.staffChat().broadcast(nick, payload.get("text").getAsString(), "launcher");
                }
                admin.send(plugin.staffChat().history(payload.has("after") ? payload.get("after").getAsLong() : 0));
                return;
            }
            if (type.startsWith("console_")) {
                // The enabled check comes first, so a disabled console reports that regardless of
                // the admin's permission.
                if (!plugin.console().enabled()) {
                    admin.send(error("Konsola GalteVik jest wyłączona na tym serwerze (config.yml → console.enabled)"));
                    return;
                }
                if (!admin.has("galtevik.admin.console")) {
                    admin.send(error("Brak uprawnienia galtevik.admin.console na tym serwerze"));
                    return;
                }
                // res stays null for console_ types other than send and restart, and for those two
                // without their field; then only the history is returned.
                ServerConsole.Result res = null;
                if (type.equals("console_send") && payload.has("cmd")) {
                    res = plugin.console().run(nick, payload.get("cmd").getAsString());
                }
                if (type.equals("console_restart") && payload.has("minutes")) {
                    res = plugin.console().restart(nick, payload.get("minutes").getAsInt());
                }
                if (res != null) {
                    JsonObject out = new JsonObject();
                    out.addProperty("t", "action_result");
                    out.addProperty("ok", res.ok());
                    out.addProperty("message", res.message());
                    admin.send(out);
                }
                admin.send(plugin.console().history(
                        payload.has("after") ? payload.get("after").getAsLong() : 0));
                return;
            }
            if (type.startsWith("files_")) {
                if (!plugin.files().enabled()) {
                    admin.send(error("Edytor plików GalteVik jest wyłączony na tym serwerze (config.yml → files.enabled)"));
                    return;
                }
                if (!admin.has("galtevik.admin.files")) {
                    admin.send(error("Brak uprawnienia galtevik.admin.files na tym serwerze"));
                    return;
                }
                // Defaults to "" when absent; files_list uses "dir" instead.
                String rel = payload.has("path") ? payload.get("path").getAsString() : "";
                ServerConsole.Result res;
                // An unknown files_ type sends no reply at all.
                switch (type) {
                    case "files_list" -> admin.send(plugin.files()
                            .list(payload.has("dir") ? payload.get("dir").getAsString() : ""));
                    case "files_read" -> admin.send(plugin.files().read(rel));
                    // Save passes the client's "modified" value (0 when absent); restore passes
                    // the backup name. Both are tagged with "launcher" as the source.
                    case "files_save", "files_restore" -> {
                        res = type.equals("files_save") ? plugin.files().save(nick, rel,
                                payload.has("content") ? payload.get("content").getAsString() : "",
                                payload.has("modified") ? payload.get("modified").getAsLong() : 0, "launcher")
                                : plugin.files().restore(nick, rel,
                                payload.has("backup") ? payload.get("backup").getAsString() : "", "launcher");
                        JsonObject out = new JsonObject();
                        out.addProperty("t", "action_result");
                        out.addProperty("ok", res.ok());
                        out.addProperty("message", res.message());
                        admin.send(out);
                        if (res.ok()) admin.send(plugin.files().read(rel)); // aktualna treść po zmianie
                    }
                    default -> { /* nieznany typ - ignorujemy */ }
                }
                return;
            }
            if (type.equals("server_history")) {
                // Historia serwera z ostatnich `hours` (1-24) godzin
                admin.send(plugin.history().json(payload.has("hours")
                        ? Math.max(1, Math.min(24, payload.get("hours").getAsInt())) : 6));
                return;
            }
            if (type.equals("staff_stats")) {
                // Statystyki administracji z ostatnich `days` (1-90) dni
                if (!admin.has("galtevik.admin.audit")) {
                    admin.send(error("Brak uprawnienia galtevik.admin.audit na tym serwerze"));
                } else {
                    // Clamped to 1-90 days, 7 by default; the result arrives through the callback
                    // rather than as a return value.
                    plugin.stats().stats(payload.has("days")
                            ? Math.max(1, Math.min(90, payload.get("days").getAsInt())) : 7, resolved -> {
                        admin.send(resolved);
                    });
                }
                return;
            }
            if (type.equals("audit_list")) {
                if (!admin.has("galtevik.admin.audit")) {
                    admin.send(error("Brak uprawnienia galtevik.admin.audit na tym serwerze"));
                } else {
                    // A missing "admin" filter is passed as null.
                    admin.send(plugin.audit().list(payload.has("admin") ? payload.get("admin").getAsString() : null));
                }
                return;
            }
            if (type.startsWith("chat_")) {
                // The admin object is handed over, so the chat service's replies go back through
                // the same conn/req routing.
                if (chatAccess) chat.handle(admin, type, payload);
                else admin.send(error("Brak uprawnienia galtevik.admin.chat na tym serwerze"));
                return;
            }
            if (type.startsWith("map_")) {
                if (mapAccess) map.handle(admin, type, payload);
                else admin.send(error("Brak uprawnienia galtevik.admin.map na tym serwerze"));
                return;
            }
            // Reached only by types that matched none of the prefixes above; these belong to the
            // LuckPerms panel, so it must exist and the admin needs the ranks or luckperms node.
            if (panel == null) {
                admin.send(error("Na tym serwerze nie ma LuckPerms"));
                return;
            }
            if (!ranks) {
                admin.send(error("Brak uprawnienia galtevik.admin.ranks / galtevik.admin.luckperms na tym serwerze"));
                return;
            }
            panel.handle(admin, type, payload);
        }));
    }

    /**
     * Errors use the same action_result shape as successful actions, with ok set to false.
     */
    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "action_result");
        o.addProperty("ok", false);
        o.addProperty("message", message);
        return o;
    }
}
