/*
 * Handles LuckPerms requests from panel admins and answers with JSON messages. handle routes each
 * request type either to a view builder (groups, user, group) or to a change handler (userAction,
 * track, groupAction), after checking the full or the ranks permission tier. Change handlers go
 * through LuckPerms futures and move each completion back onto the Bukkit main thread with sync.
 * Only there do they log, audit, reply with an action_result and resend the refreshed view.
 * Ranks-tier admins are also limited by weight: they may only touch groups lighter than the
 * heaviest group they inherit.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;
import net.luckperms.api.util.Result;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Full LuckPerms control for the panel: groups (create, delete, weight, parents,
 * nodes, meta), users (lookup by name or uuid, rank grant/revoke with
 * duration), and tracks (promote/demote).
 * Everything goes through the LuckPerms API and every change is audited.
 * Access is gated by {@code galtevik.admin.ranks} / {@code galtevik.admin.luckperms}.
 */
final class LuckPermsPanel {

    /**
     * The requester as the handlers see it. It gives identity, permission checks, a reply channel
     * and the vanish flag that is echoed in every action_result.
     */
    interface Admin {
        UUID id();
        String name();
        boolean has(String node);
        void send(JsonObject msg);
        boolean vanished();
    }

    /**
     * Adapts an online Player to Admin, delegating permission checks, sending and vanish state to
     * the plugin. Each call reads the live Player rather than a snapshot.
     */
    static Admin of(GalteVikPlugin plugin, Player p) {
        return new Admin() {
            public UUID id() { return p.getUniqueId(); }
            public String name() { return p.getName(); }
            public boolean has(String node) { return plugin.has(p, node); }
            public void send(JsonObject msg) { plugin.send(p, msg); }
            public boolean vanished() { return plugin.isVanished(p); }
        };
    }

    private final GalteVikPlugin plugin;
    private final LuckPerms api;

    LuckPerms api() {
        return api;
    }

    LuckPermsPanel(GalteVikPlugin plugin) {
        this.plugin = plugin;
        // The LuckPerms instance is fetched once at construction, so LuckPerms must already be
        // available when this panel is created.
        this.api = LuckPermsProvider.get();
    }

    /** Full access: read + manage everything. */
    private boolean full(Admin p) {
        return p.has("galtevik.admin.luckperms");
    }

    /** Basic: look up users, grant/revoke ranks, promote/demote. */
    private boolean canRanks(Admin p) {
        return full(p) || p.has("galtevik.admin.ranks");
    }

    private static int weight(Group g) {
        // Groups with no weight set count as 0, so they sort and compare as the lightest groups.
        return g.getWeight().orElse(0);
    }

    /**
     * Takes the admin's rank as the highest weight among all inherited groups. For example,
     * inherited weights 10 and 50 give 50. The result is 0 when the user is not loaded in the
     * LuckPerms cache or has no weighted groups.
     */
    private int ownWeight(Admin p) {
        User u = api.getUserManager().getUser(p.id());
        if (u == null) {
            return 0;
        }
        return u.getInheritedGroups(u.getQueryOptions()).stream()
                .mapToInt(LuckPermsPanel::weight).max().orElse(0);
    }

    /** Can this admin edit/grant this group? Full access always can; staff-tier
     *  admins can only manage groups weighted strictly below themselves. */
    private boolean canManage(Admin p, Group g) {
        // The comparison is strict, so an admin at weight 50 may manage a group of weight 40 but
        // not one of weight 50. A ranks-tier admin who resolves to weight 0 can manage no group.
        return full(p) || weight(g) < ownWeight(p);
    }

    private void sync(Runnable r) {
        // LuckPerms futures complete off the main thread. Bukkit calls and replies are therefore
        // queued here to run on the next server tick.
        Bukkit.getScheduler().runTask(plugin, r);
    }

    private void result(Admin p, boolean ok, String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "action_result");
        msg.addProperty("ok", ok);
        msg.addProperty("message", message);
        msg.addProperty("vanished", p.vanished());
        p.send(msg);
    }

    void handle(Admin p, String type, JsonObject m) {
        // Unknown types, and requests failing the permission check, are dropped without any reply.
        switch (type) {
            case "lp_groups" -> {
                if (canRanks(p)) {
                    p.send(groups(p));
                }
            }
            case "lp_user" -> {
                if (!canRanks(p)) {
                    return;
                }
                String uuid = str(m, "uuid");
                // A name is only resolved when no uuid was given. The name lookup goes to
                // LuckPerms, so a player who never joined resolves to null and gets the error
                // reply.
                if (uuid.isEmpty() && !str(m, "name").isEmpty()) {
                    api.getUserManager().lookupUniqueId(str(m, "name")).thenAccept(id -> sync(() -> {
                        if (id == null) {
                            result(p, false, "LuckPerms nie zna gracza " + str(m, "name")
                                    + " - musi choć raz wejść na serwer");
                        } else {
                            // This runs on the main thread. If the user is cached, withUser calls
                            // the consumer at once, and sync then defers the send by one more
                            // tick.
                            withUser(id.toString(), u -> sync(() -> p.send(user(u))));
                        }
                    }));
                } else {
                    // An empty or malformed uuid makes withUser return silently, so the client
                    // gets no answer.
                    withUser(uuid, u -> sync(() -> p.send(user(u))));
                }
            }
            case "lp_user_action" -> {
                if (canRanks(p)) {
                    userAction(p, m);
                }
            }
            case "lp_group" -> {
                if (full(p)) {
                    group(p, str(m, "name"));
                }
            }
            case "lp_group_action" -> {
                if (full(p)) {
                    groupAction(p, m);
                }
            }
            case "lp_track" -> {
                if (canRanks(p)) {
                    track(p, m);
                }
            }
            default -> {
            }
        }
    }

    private static String str(JsonObject m, String key) {
        // Missing keys and JSON nulls both become an empty string. Callers can therefore test
        // isEmpty instead of checking for null.
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : "";
    }

    /**
     * Gives the consumer a User for the uuid string. It does nothing on a malformed uuid. A cached
     * user is passed immediately on the calling thread, and otherwise the user is loaded and the
     * consumer runs on the future's completion thread.
     */
    private void withUser(String uuid, Consumer<User> then) {
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return;
        }
        User cached = api.getUserManager().getUser(id);
        if (cached != null) {
            then.accept(cached);
        } else {
            api.getUserManager().loadUser(id).thenAccept(then);
        }
    }

    // --- groups overview ----------------------------------------------

    private JsonObject groups(Admin viewer) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "lp_groups");
        msg.addProperty("full", full(viewer));
        msg.addProperty("ownWeight", ownWeight(viewer));
        JsonArray arr = new JsonArray();
        // Groups are ordered by weight from highest to lowest, and ties are broken by name. For
        // example, weights 100, 50 and 50 named mod, helper and vip list as mod, helper, vip.
        api.getGroupManager().getLoadedGroups().stream()
                .sorted(Comparator.comparingInt(LuckPermsPanel::weight).reversed()
                        .thenComparing(Group::getName))
                .forEach(g -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", g.getName());
                    o.addProperty("display", g.getDisplayName() != null ? g.getDisplayName() : g.getName());
                    o.addProperty("weight", weight(g));
                    CachedMetaData meta = g.getCachedData().getMetaData();
                    // Prefix and suffix come from resolved cached meta. They can therefore be
                    // inherited values, and the key is left out entirely when absent.
                    if (meta.getPrefix() != null) {
                        o.addProperty("prefix", meta.getPrefix());
                    }
                    if (meta.getSuffix() != null) {
                        o.addProperty("suffix", meta.getSuffix());
                    }
                    o.addProperty("manageable", canManage(viewer, g));
                    arr.add(o);
                });
        msg.add("groups", arr);
        JsonArray tracks = new JsonArray();
        api.getTrackManager().getLoadedTracks().forEach(t -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.getName());
            JsonArray list = new JsonArray();
            // Track groups keep the track's own order, from lowest to highest step.
            t.getGroups().forEach(list::add);
            o.add("groups", list);
            tracks.add(o);
        });
        msg.add("tracks", tracks);
        return msg;
    }

    // --- users ----------------------------------------------------------

    private JsonObject user(User u) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "lp_user");
        msg.addProperty("uuid", u.getUniqueId().toString());
        Player online = Bukkit.getPlayer(u.getUniqueId());
        // The display name is taken from the online player first, then the stored LuckPerms
        // username, then the raw uuid.
        msg.addProperty("name", online != null ? online.getName()
                : u.getUsername() != null ? u.getUsername() : u.getUniqueId().toString());
        msg.addProperty("primary", u.getPrimaryGroup());
        JsonArray arr = new JsonArray();
        for (InheritanceNode node : u.getNodes(NodeType.INHERITANCE)) {
            JsonObject o = new JsonObject();
            o.addProperty("group", node.getGroupName());
            o.addProperty("expiry", node.getExpiry() != null ? node.getExpiry().getEpochSecond() : 0L);
            o.addProperty("context", context(node.getContexts()));
            arr.add(o);
        }
        msg.add("groups", arr);
        return msg;
    }

    private static String context(ContextSet set) {
        StringBuilder sb = new StringBuilder();
        // Produces text such as world=nether, server=lobby, with a separator only before the
        // second and later entries. An empty context set gives an empty string.
        set.forEach(c -> sb.append(sb.isEmpty() ? "" : ", ").append(c.getKey()).append('=').append(c.getValue()));
        return sb.toString();
    }

    /**
     * Grants or removes one group on a user. The weight check happens before the user is loaded,
     * and any action other than add is treated as a removal.
     */
    private void userAction(Admin a, JsonObject m) {
        String action = str(m, "action");
        // Group names are lowercased before lookup, so a request for VIP finds the group vip.
        String groupName = str(m, "group").toLowerCase(Locale.ROOT);
        Group group = api.getGroupManager().getGroup(groupName);
        if (group == null) {
            result(a, false, "Nie ma rangi " + groupName);
            return;
        }
        if (!canManage(a, group)) {
            result(a, false, "Ranga " + groupName
                    + " jest równa lub wyższa niż Twoja - potrzebujesz galtevik.admin.luckperms");
            return;
        }
        // A null duration means a permanent grant. The parsing rules belong to
        // Moderation.parseDuration.
        Duration duration = Moderation.parseDuration(str(m, "duration"));
        String world = str(m, "world");
        withUser(str(m, "uuid"), user -> {
            Player online = Bukkit.getPlayer(user.getUniqueId());
            String name = online != null ? online.getName()
                    : user.getUsername() != null ? user.getUsername() : user.getUniqueId().toString();
            // modifyUser applies the change and saves it through LuckPerms. The text, audit and
            // reply are only produced after that future completes.
            api.getUserManager().modifyUser(user.getUniqueId(), u -> {
                if (action.equals("add")) {
                    InheritanceNode.Builder builder = InheritanceNode.builder(group);
                    if (duration != null) {
                        builder.expiry(duration);
                    }
                    if (!world.isBlank()) {
                        // A non-blank world limits the grant to that world through a world
                        // context.
                        builder.withContext("world", world);
                    }
                    u.data().add(builder.build());
                } else {
                    // Removal matches only on the node key group.<name>. It therefore clears every
                    // grant of that group whatever its context or expiry, including world-limited
                    // ones added above.
                    u.data().clear(NodeMatcher.key("group." + group.getName()));
                }
            }).thenRun(() -> sync(() -> {
                String text = action.equals("add")
                        ? "Nadano " + name + " rangę " + group.getName()
                                + (duration != null ? " " + Moderation.describe(duration) : " na stałe")
                                + (world.isBlank() ? "" : " (świat " + world + ")")
                        : "Zabrano " + name + " rangę " + group.getName();
                plugin.getLogger().info("[LuckPerms] " + a.name() + ": " + text);
                audit(a, text);
                result(a, true, text);
                // The user is reloaded after saving so that the resent view reflects the stored
                // state rather than the object captured before the change.
                api.getUserManager().loadUser(user.getUniqueId()).thenAccept(fresh -> sync(() -> a.send(user(fresh))));
            }));
        });
    }

    /**
     * Promotes or demotes a user along a named track. Every action value other than demote is
     * treated as a promotion.
     */
    private void track(Admin a, JsonObject m) {
        Track track = api.getTrackManager().getTrack(str(m, "track"));
        if (track == null) {
            result(a, false, "Nie ma ścieżki " + str(m, "track"));
            return;
        }
        boolean promote = !"demote".equals(str(m, "action"));
        withUser(str(m, "uuid"), user -> sync(() -> {
            // The current step is the last group in track order that the user holds directly,
            // compared case-insensitively. For a track member, vip, mod and a user holding member
            // and vip, the current step is vip at index 1.
            String current = track.getGroups().stream()
                    .filter(g -> user.getNodes(NodeType.INHERITANCE).stream()
                            .anyMatch(n -> n.getGroupName().equalsIgnoreCase(g)))
                    .reduce((x, y) -> y).orElse(null);
            int index = current == null ? -1 : track.getGroups().indexOf(current);
            // For a promotion, the checked group is the next step. With index -1 (no track group
            // held) that is the first group, and past the top end it is null. For a demotion, the
            // checked group is the current step.
            String next = promote ? (index + 1 < track.getGroups().size() ? track.getGroups().get(index + 1) : null)
                    : current;
            Group check = next != null ? api.getGroupManager().getGroup(next) : null;
            // When there is no group to check, the weight check is skipped and LuckPerms alone
            // decides whether the move succeeds.
            if (check != null && !canManage(a, check)) {
                result(a, false, "Ranga " + next
                        + " jest równa lub wyższa niż Twoja - potrzebujesz galtevik.admin.luckperms");
                return;
            }
            // Both moves use an empty context set, so they act on the user's global track groups.
            // The user object is changed in memory and has to be saved below.
            Object o = promote ? track.promote(user, ImmutableContextSet.empty())
                    : track.demote(user, ImmutableContextSet.empty());
            // A missing from or to group is shown as a hyphen in the result text.
            String from = promote ? ((PromotionResult) o).getGroupFrom().orElse("-")
                    : ((DemotionResult) o).getGroupFrom().orElse("-");
            String to = promote ? ((PromotionResult) o).getGroupTo().orElse("-")
                    : ((DemotionResult) o).getGroupTo().orElse("-");
            if (!((Result) o).wasSuccessful()) {
                result(a, false, (promote ? "Awans" : "Degradacja") + " niemożliwa (" + track.getName() + ")");
                return;
            }
            api.getUserManager().saveUser(user).thenRun(() -> sync(() -> {
                Player online = Bukkit.getPlayer(user.getUniqueId());
                String text = (promote ? "Awans " : "Degradacja ")
                        + (online != null ? online.getName()
                            : user.getUsername() != null ? user.getUsername() : user.getUniqueId().toString())
                        + ": " + from + " → " + to + " (" + track.getName() + ")";
                plugin.getLogger().info("[LuckPerms] " + a.name() + ": " + text);
                audit(a, text);
                result(a, true, text);
                // The in-memory user already holds the change, so it is sent directly without a
                // reload.
                a.send(user(user));
            }));
        }));
    }

    // --- single group detail ---------------------------------------------

    private static final int MAX_PERMISSIONS = 400;

    /**
     * Builds the detail view of one group. Nothing is sent when the group does not exist. When it
     * does exist, the reply waits for the member search to finish.
     */
    private void group(Admin viewer, String name) {
        Group g = api.getGroupManager().getGroup(name);
        if (g == null) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "lp_group");
        msg.addProperty("name", g.getName());
        msg.addProperty("display", g.getDisplayName() != null ? g.getDisplayName() : "");
        msg.addProperty("weight", weight(g));
        CachedMetaData meta = g.getCachedData().getMetaData();
        // Missing display name, prefix or suffix are sent as empty strings here, whereas the
        // overview leaves them out.
        msg.addProperty("prefix", meta.getPrefix() != null ? meta.getPrefix() : "");
        msg.addProperty("suffix", meta.getSuffix() != null ? meta.getSuffix() : "");
        JsonArray parents = new JsonArray();
        g.getNodes(NodeType.INHERITANCE).forEach(parent -> parents.add(parent.getGroupName()));
        msg.add("parents", parents);
        JsonArray perms = new JsonArray();
        // Permission nodes are sorted by key before the cap is applied. The first 400 keys
        // alphabetically are shown, not the first 400 added.
        List<Node> nodes = g.getNodes(NodeType.PERMISSION).stream()
                .map(n -> (Node) n)
                .sorted(Comparator.comparing(Node::getKey))
                .limit(MAX_PERMISSIONS)
                .toList();
        for (Node n : nodes) {
            JsonObject o = new JsonObject();
            o.addProperty("node", n.getKey());
            o.addProperty("value", n.getValue());
            o.addProperty("expiry", n.getExpiry() != null ? n.getExpiry().getEpochSecond() : 0L);
            o.addProperty("context", context(n.getContexts()));
            perms.add(o);
        }
        msg.add("permissions", perms);
        msg.addProperty("permissionCount", g.getNodes(NodeType.PERMISSION).size());
        // member count (users holding this group) - one query
        api.getUserManager().searchAll(NodeMatcher.key("group." + g.getName()))
                .thenAccept(found -> sync(() -> {
                    msg.addProperty("members", found.size());
                    JsonArray names = new JsonArray();
                    found.keySet().stream().limit(60).forEach(id -> {
                        String who = org.bukkit.Bukkit.getOfflinePlayer(id).getName();
                        // When the server has no name for a member, the first 8 characters of the
                        // uuid are used instead.
                        names.add(who != null ? who : id.toString().substring(0, 8));
                    });
                    msg.add("memberNames", names);
                    viewer.send(msg);
                }));
    }

    // --- group management ---------------------------------------------

    private void groupAction(Admin a, JsonObject m) {
        String action = str(m, "action");
        String name = str(m, "name").toLowerCase(Locale.ROOT);
        if (action.equals("create")) {
            // The check runs on the lowercased name, so VIP passes as vip, while vip+ fails on the
            // plus sign. The length must be between 1 and 36.
            if (!name.matches("[a-z0-9_\\-]{1,36}")) {
                result(a, false, "Nazwa rangi: małe litery, cyfry, _ i - (do 36 znaków)");
                return;
            }
            api.getGroupManager().createAndLoadGroup(name).thenRun(() -> sync(() -> {
                plugin.getLogger().info("[LuckPerms] " + a.name() + " utworzył rangę " + name);
                audit(a, "utworzył rangę " + name);
                result(a, true, "Utworzono rangę " + name);
                a.send(groups(a));
                // The detail view is requested for the name just created, after the overview is
                // sent.
                group(a, name);
            }));
            return;
        }
        Group g = api.getGroupManager().getGroup(name);
        if (g == null) {
            result(a, false, "Nie ma rangi " + name);
            return;
        }
        if (action.equals("delete")) {
            // The built-in default group cannot be deleted from the panel.
            if (g.getName().equals("default")) {
                result(a, false, "Rangi default nie można usunąć");
                return;
            }
            api.getGroupManager().deleteGroup(g).thenRun(() -> sync(() -> {
                plugin.getLogger().info("[LuckPerms] " + a.name() + " usunął rangę " + name);
                audit(a, "usunął rangę " + name);
                result(a, true, "Usunięto rangę " + name);
                a.send(groups(a));
            }));
            return;
        }
        String node = str(m, "node").trim();
        String text = str(m, "text");
        Duration duration = Moderation.parseDuration(str(m, "duration"));
        // A one-element array lets the modify lambda hand its description back to the completion
        // step. An empty description means the action matched no case, and no reply is sent.
        String[] describe = {""};
        api.getGroupManager().modifyGroup(name, gr -> {
            switch (action) {
                case "perm_add" -> {
                    // The permission value defaults to true when the request omits value.
                    var builder = Node.builder(node).value(!m.has("value") || m.get("value").getAsBoolean());
                    if (duration != null) {
                        builder.expiry(duration);
                    }
                    gr.data().add(builder.build());
                    describe[0] = "Dodano " + node + " do " + name;
                }
                case "perm_remove" -> {
                    gr.data().clear(NodeMatcher.key(node));
                    describe[0] = "Usunięto " + node + " z " + name;
                }
                case "parent_add" -> {
                    // The parent name is lowercased. A node value of Admin therefore adds
                    // inheritance from admin.
                    gr.data().add(InheritanceNode.builder(node.toLowerCase(Locale.ROOT)).build());
                    describe[0] = name + " dziedziczy teraz po " + node;
                }
                case "parent_remove" -> {
                    gr.data().clear(NodeMatcher.key("group." + node.toLowerCase(Locale.ROOT)));
                    describe[0] = name + " nie dziedziczy już po " + node;
                }
                case "set_prefix" -> {
                    // All existing prefix nodes are cleared first, so a blank text simply removes
                    // the prefix.
                    gr.data().clear(NodeType.PREFIX::matches);
                    if (!text.isBlank()) {
                        // The prefix priority follows the group's current weight, with a minimum
                        // of 1. Weight 0 gives priority 1, and weight 75 gives 75.
                        gr.data().add(PrefixNode.builder(text, Math.max(1, weight(gr))).build());
                    }
                    describe[0] = "Prefiks " + name + ": " + (text.isBlank() ? "brak" : text);
                }
                case "set_suffix" -> {
                    gr.data().clear(NodeType.SUFFIX::matches);
                    if (!text.isBlank()) {
                        gr.data().add(SuffixNode.builder(text, Math.max(1, weight(gr))).build());
                    }
                    describe[0] = "Sufiks " + name + ": " + (text.isBlank() ? "brak" : text);
                }
                case "set_weight" -> {
                    gr.data().clear(NodeType.WEIGHT::matches);
                    // A missing number, or any value of 0 or below, only clears the weight. The
                    // group then reads as weight 0 through weight().
                    int weight = m.has("number") ? m.get("number").getAsInt() : 0;
                    if (weight > 0) {
                        gr.data().add(WeightNode.builder(weight).build());
                    }
                    describe[0] = "Waga " + name + ": " + weight;
                }
                default -> {
                }
            }
        }).thenRun(() -> sync(() -> {
            if (describe[0].isEmpty()) {
                return;
            }
            plugin.getLogger().info("[LuckPerms] " + a.name() + ": " + describe[0]);
            audit(a, describe[0]);
            result(a, true, describe[0]);
            group(a, name);
            a.send(groups(a));
        }));
    }

    /**
     * Admin names ending in the suffix " (launcher)" are recorded under the launcher source, with
     * the suffix stripped. A name such as Name (launcher) is recorded as Name. All other names are
     * recorded as game.
     */
    private void audit(Admin a, String text) {
        String name = a.name();
        boolean launcher = name.endsWith(" (launcher)");
        plugin.audit().record(name.replace(" (launcher)", ""), "LUCKPERMS", "", text, launcher ? "launcher" : "game");
    }
}
