// Stand-in for the LuckPerms plug-in (GalteVik's stand-in server, not LuckPerms): the LuckPerms API implementation, in memory.
package standin.luckperms;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;
import org.yaml.snakeyaml.Yaml;

/**
 * The LuckPerms object and its managers, factories and registries (all views of this one object): users, groups and
 * tracks kept in memory. Storage calls complete at once.
 */
final class Lp {
    final Map<String, Holder> groups = new ConcurrentHashMap<>();
    final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    final Map<String, List<String>> tracks = new ConcurrentHashMap<>();
    /**
     * This one fixed object is all that getStaticQueryOptions and a holder's getQueryOptions
     * return. Query options passed into the API are not looked at: permission and group lookups
     * use the user's current world instead.
     */
    final Object queryOptions = Api.wrap("static query options", QueryOptions.class);
    final LuckPerms api = Api.wrap(this, LuckPerms.class);

    Holder group(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Holder(this, n, null));
    }

    /** A user, made (in group default, as LuckPerms makes a new user) when first seen. */
    Holder user(UUID id, String name) {
        Holder u = users.computeIfAbsent(id, k -> new Holder(this, null, k));
        if (u.nodes.isEmpty()) u.add(InheritanceNode.builder("default").build());
        if (name != null) u.name = name;
        return u;
    }

    /**
     * Starting groups, tracks and users from a YAML file, e.g.
     * <pre>
     * groups:
     *   admin: {weight: 100, display: Admin, prefix: "&amp;c[Admin] ", parents: [mod],
     *           permissions: [galtevik.admin.luckperms, -some.node]}    # "-" sets the node false
     * tracks:
     *   staff: [default, mod, admin]
     * users:
     *   Steve: [admin]          # offline-mode uuid from the name
     * </pre>
     * The prefix and suffix get the group's weight (at least 1) as priority, as GalteVik's panel sets them.
     */
    void seed(Path file) throws IOException {
        group("default");
        if (!Files.isRegularFile(file)) return;
        Map<String, Object> y;
        try (Reader in = Files.newBufferedReader(file)) {
            y = new Yaml().load(in);
        }
        if (y == null) return;
        map(y.get("groups")).forEach((name, v) -> {
            Holder g = group(name);
            Map<String, Object> o = map(v);
            int weight = o.get("weight") instanceof Number n ? n.intValue() : 0;
            if (weight > 0) g.add(WeightNode.builder(weight).build());
            if (o.get("display") != null) g.display = String.valueOf(o.get("display"));
            if (o.get("prefix") != null) g.add(PrefixNode.builder(String.valueOf(o.get("prefix")), Math.max(1, weight)).build());
            if (o.get("suffix") != null) g.add(SuffixNode.builder(String.valueOf(o.get("suffix")), Math.max(1, weight)).build());
            list(o.get("parents")).forEach(p -> g.add(InheritanceNode.builder(p.toLowerCase(Locale.ROOT)).build()));
            list(o.get("permissions")).forEach(p -> g.add(Node.builder(p.replaceFirst("^-", "")).value(!p.startsWith("-")).build()));
        });
        map(y.get("tracks")).forEach((name, v) -> tracks.put(name.toLowerCase(Locale.ROOT), list(v)));
        map(y.get("users")).forEach((name, v) -> {
            Holder u = user(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            list(v).forEach(g -> u.add(InheritanceNode.builder(g.toLowerCase(Locale.ROOT)).build()));
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) ((Map<Object, Object>) m).forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    private static List<String> list(Object o) {
        return o instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }

    // ---- LuckPerms ----

    Object getUserManager() { return Api.wrap(this, UserManager.class); }
    Object getGroupManager() { return Api.wrap(this, GroupManager.class); }
    Object getTrackManager() { return Api.wrap(this, TrackManager.class); }
    Object getContextManager() { return Api.wrap(this, ContextManager.class); }
    Object getContextSetFactory() { return Api.wrap(this, ContextSetFactory.class); }
    Object getNodeBuilderRegistry() { return Api.wrap(this, NodeBuilderRegistry.class); }
    Object getNodeMatcherFactory() { return Api.wrap(this, NodeMatcherFactory.class); }
    Object getStaticQueryOptions() { return queryOptions; }
    Object immutableEmpty() { return Api.wrap(new Ctx(Map.of()), ImmutableContextSet.class); }

    // ---- UserManager ----

    User getUser(UUID id) {
        Holder u = users.get(id);
        return u == null ? null : (User) u.api;
    }

    CompletableFuture<User> loadUser(UUID id, String name) { return CompletableFuture.completedFuture((User) user(id, name).api); }
    /**
     * Saving writes nothing. Users, groups and tracks live only in these maps and are gone when
     * the server stops, where LuckPerms keeps them in its storage.
     */
    CompletableFuture<Void> saveUser(User user) { return CompletableFuture.completedFuture(null); }

    /**
     * Only users already held in memory are searched, with the name compared ignoring case.
     * LuckPerms also looks players up in its storage. An unknown name completes with null.
     */
    CompletableFuture<UUID> lookupUniqueId(String name) {
        return CompletableFuture.completedFuture(users.values().stream().filter(u -> name.equalsIgnoreCase(u.name))
                .map(u -> u.uuid).findFirst().orElse(null));
    }

    CompletableFuture<Map<UUID, Collection<Node>>> searchAll(Predicate<Node> matcher) {
        Map<UUID, Collection<Node>> out = new HashMap<>();
        users.values().forEach(u -> {
            List<Node> found = u.getNodes().stream().filter(matcher).toList();
            if (!found.isEmpty()) out.put(u.uuid, found);
        });
        return CompletableFuture.completedFuture(out);
    }

    // ---- GroupManager and TrackManager ----

    Group getGroup(String name) {
        Holder g = groups.get(name.toLowerCase(Locale.ROOT));
        return g == null ? null : (Group) g.api;
    }

    Set<Group> getLoadedGroups() { return groups.values().stream().map(g -> (Group) g.api).collect(Collectors.toSet()); }
    CompletableFuture<Group> createAndLoadGroup(String name) { return CompletableFuture.completedFuture((Group) group(name).api); }
    CompletableFuture<Void> saveGroup(Group group) { return CompletableFuture.completedFuture(null); }

    CompletableFuture<Void> deleteGroup(Group group) {
        groups.remove(group.getName());
        return CompletableFuture.completedFuture(null);
    }

    Track getTrack(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return tracks.containsKey(key) ? Api.wrap(new Tr(this, key), Track.class) : null;
    }

    Set<Track> getLoadedTracks() { return tracks.keySet().stream().map(this::getTrack).collect(Collectors.toSet()); }

    // ---- NodeBuilderRegistry and NodeMatcherFactory ----

    Object forKey(String key) {
        // Only keys starting with group. get a node kind of their own. Any other key, prefix or
        // weight keys included, becomes a permission node, where LuckPerms builds the matching
        // meta or weight node from the key.
        return key.startsWith("group.") ? forInheritance().group(key.substring(6))
                : new B(PermissionNode.class, PermissionNode.Builder.class, key).self;
    }

    InheritanceNode.Builder forInheritance() {
        return (InheritanceNode.Builder) new B(InheritanceNode.class, InheritanceNode.Builder.class, "").self;
    }

    Object forPrefix() { return new B(PrefixNode.class, PrefixNode.Builder.class, "").self; }
    Object forSuffix() { return new B(SuffixNode.class, SuffixNode.Builder.class, "").self; }
    Object forWeight() { return new B(WeightNode.class, WeightNode.Builder.class, "").self; }
    Object key(String key) { return Api.wrap(new Key(key), NodeMatcher.class); }

    /** NodeMatcher.key: nodes with this key. */
    record Key(String key) {
        boolean test(Object node) { return ((Node) node).getKey().equalsIgnoreCase(key); }
    }

    /** A node: permission, inheritance (group.NAME), prefix/suffix (prefix.PRIORITY.TEXT) or weight (weight.N). */
    record N(Class<?> type, String key, boolean value, Instant expiry, Map<String, String> ctx, String text, int number) {
        String getKey() { return key; }
        boolean getValue() { return value; }
        boolean hasExpiry() { return expiry != null; }
        Instant getExpiry() { return expiry; }
        boolean hasExpired() { return expiry != null && expiry.isBefore(Instant.now()); }
        Object getContexts() { return Api.wrap(new Ctx(ctx), ImmutableContextSet.class); }
        String getPermission() { return key; }
        String getGroupName() { return key.substring("group.".length()); }
        String getMetaValue() { return text; }
        int getPriority() { return number; }
        int getWeight() { return number; }
    }

    /** A node builder of any kind; its calls return the builder itself. */
    static final class B {
        final Class<?> type;
        final Object self;
        String key;
        boolean value = true;
        Instant expiry;
        final Map<String, String> ctx = new LinkedHashMap<>();
        String text;
        int number;

        B(Class<?> type, Class<?> builder, String key) {
            this.type = type;
            this.key = key;
            this.self = Api.wrap(this, builder);
        }

        Object value(boolean v) { value = v; return self; }
        Object expiry(TemporalAmount duration) { expiry = Instant.now().plus(duration); return self; }
        Object withContext(String k, String v) { ctx.put(k, v); return self; }
        Object group(Object group) { key = "group." + (group instanceof Group g ? g.getName() : group); return self; }
        Object prefix(String t) { text = t; return self; }
        Object suffix(String t) { text = t; return self; }
        Object priority(int p) { number = p; return self; }
        Object weight(int w) { number = w; return self; }

        Object build() {
            String k = type == PrefixNode.class ? "prefix." + number + "." + text
                    : type == SuffixNode.class ? "suffix." + number + "." + text
                    : type == WeightNode.class ? "weight." + number : key;
            return Api.wrap(new N(type, k, value, expiry, Map.copyOf(ctx), text, number), type);
        }
    }

    /** A context set (key to one value). */
    record Ctx(Map<String, String> map) {
        Iterator<Context> iterator() { return map.entrySet().stream().map(e -> (Context) new C(e.getKey(), e.getValue())).iterator(); }
        boolean isEmpty() { return map.isEmpty(); }
        int size() { return map.size(); }
        Map<String, String> toFlattenedMap() { return map; }
    }

    record C(String getKey, String getValue) implements Context {
    }

    /** A track: promote and demote act on the user's global group nodes, as with the empty context GalteVik gives. */
    record Tr(Lp lp, String getName) {
        List<String> getGroups() { return List.copyOf(lp.tracks.get(getName)); }
        Object promote(User user, Object context) { return move(user, true); }
        Object demote(User user, Object context) { return move(user, false); }

        private Object move(User user, boolean up) {
            Holder h = Api.impl(user);
            List<String> groups = getGroups();
            List<String> on = groups.stream().filter(g -> h.getNodes().stream().anyMatch(n -> n instanceof InheritanceNode i
                    && i.getGroupName().equalsIgnoreCase(g) && i.getContexts().isEmpty())).toList();
            String status;
            String from = on.size() == 1 ? on.get(0) : null;
            String to = null;
            if (on.size() > 1) {
                status = "AMBIGUOUS_CALL";
            } else if (from == null) {
                status = up ? "ADDED_TO_FIRST_GROUP" : "NOT_ON_TRACK";
                to = up && !groups.isEmpty() ? groups.get(0) : null;
            } else {
                int i = groups.indexOf(from) + (up ? 1 : -1);
                to = i >= 0 && i < groups.size() ? groups.get(i) : null;
                status = to != null ? "SUCCESS" : up ? "END_OF_TRACK" : "REMOVED_FROM_FIRST_GROUP";
            }
            if (to != null && !lp.groups.containsKey(to)) status = "MALFORMED_TRACK";
            Object result = up ? PromotionResult.Status.valueOf(status) : DemotionResult.Status.valueOf(status);
            if (((net.luckperms.api.util.Result) result).wasSuccessful()) {
                String old = from;
                if (old != null) h.clear(n -> n instanceof InheritanceNode i && i.getGroupName().equalsIgnoreCase(old)
                        && i.getContexts().isEmpty());
                if (to != null) h.add(InheritanceNode.builder(to).build());
            }
            return Api.wrap(new Moved(result, from, to), up ? PromotionResult.class : DemotionResult.class);
        }
    }

    record Moved(Object getStatus, String from, String to) {
        Optional<String> getGroupFrom() { return Optional.ofNullable(from); }
        Optional<String> getGroupTo() { return Optional.ofNullable(to); }
        boolean wasSuccessful() { return ((net.luckperms.api.util.Result) getStatus).wasSuccessful(); }
    }
}
