// Stand-in for the LuckPerms plug-in (GalteVik's stand-in server, not LuckPerms): a user or a group, its nodes and cached data.
package standin.luckperms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.util.Tristate;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A user (uuid set) or a group, seen as User or Group, as its NodeMap (data()) and as its cached data. The cached
 * permission and meta data are worked out from the nodes when asked: own nodes first, then the inherited groups (the
 * heavier first), leaving out expired nodes and nodes whose contexts do not hold (a user's context is the world they
 * are in while online).
 */
final class Holder {
    final Lp lp;
    final UUID uuid;
    volatile String name;
    volatile String display;
    final List<Node> nodes = new CopyOnWriteArrayList<>();
    final Object api;

    Holder(Lp lp, String name, UUID uuid) {
        this.lp = lp;
        this.name = name;
        this.uuid = uuid;
        this.api = Api.wrap(this, uuid == null ? Group.class : User.class);
    }

    // ---- User / Group ----

    String getName() { return name; }
    String getUsername() { return name; }
    UUID getUniqueId() { return uuid; }
    String getDisplayName() { return display; }
    Object getQueryOptions() { return lp.queryOptions; }
    Object data() { return Api.wrap(this, NodeMap.class); }
    List<Node> getNodes() { return nodes.stream().filter(n -> !n.hasExpired()).toList(); }

    OptionalInt getWeight() {
        return nodes.stream().filter(WeightNode.class::isInstance).mapToInt(n -> ((WeightNode) n).getWeight()).max();
    }

    List<Group> getInheritedGroups(Object queryOptions) {
        return chain(ctx()).stream().skip(1).map(g -> (Group) g.api).toList();
    }

    /** The heaviest group held directly (parents-by-weight, as LuckPerms by default); default when none. */
    String getPrimaryGroup() {
        Map<String, String> ctx = ctx();
        return live(ctx).filter(InheritanceNode.class::isInstance).map(n -> lp.groups.get(((InheritanceNode) n).getGroupName()))
                .filter(Objects::nonNull).max(Comparator.comparingInt(Holder::weight)).map(g -> g.name).orElse("default");
    }

    // ---- NodeMap ----

    DataMutateResult add(Node node) {
        Lp.N a = Api.impl(node);
        boolean has = nodes.stream().map(n -> (Lp.N) Api.impl(n)).anyMatch(b -> b.key().equals(a.key())
                && b.ctx().equals(a.ctx()) && (b.expiry() == null) == (a.expiry() == null));
        if (has) return DataMutateResult.FAIL_ALREADY_HAS;
        nodes.add(node);
        return DataMutateResult.SUCCESS;
    }

    void clear(Predicate<? super Node> which) { nodes.removeIf(which); }

    // ---- cached data ----

    Object getCachedData() { return Api.wrap(this, CachedDataManager.class); }
    Object getMetaData() { return Api.wrap(this, CachedMetaData.class); }
    Object getPermissionData() { return Api.wrap(this, CachedPermissionData.class); }
    Object getPermissionData(Object queryOptions) { return getPermissionData(); }
    String getPrefix() { return meta(PrefixNode.class); }
    String getSuffix() { return meta(SuffixNode.class); }
    Map<String, Boolean> getPermissionMap() { return permissions(ctx()); }
    Tristate checkPermission(String node) { return Tristate.of(getPermissionMap().get(node.toLowerCase(Locale.ROOT))); }

    /** Permission and group nodes (lower-case keys), own before inherited. */
    Map<String, Boolean> permissions(Map<String, String> ctx) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Holder h : chain(ctx))
            h.live(ctx).filter(n -> n instanceof PermissionNode || n instanceof InheritanceNode)
                    .forEach(n -> out.putIfAbsent(n.getKey().toLowerCase(Locale.ROOT), n.getValue()));
        return out;
    }

    /** The context a user is in: the world while online. */
    Map<String, String> ctx() {
        Player p = uuid == null ? null : Bukkit.getPlayer(uuid);
        return p == null ? Map.of() : Map.of("world", p.getWorld().getName());
    }

    private String meta(Class<?> type) {
        Map<String, String> ctx = ctx();
        return chain(ctx).stream().flatMap(h -> h.live(ctx)).filter(type::isInstance).map(n -> (ChatMetaNode<?, ?>) n)
                .max(Comparator.comparingInt(ChatMetaNode::getPriority)).map(ChatMetaNode::getMetaValue).orElse(null);
    }

    /** This holder, then every group it inherits (breadth first, heavier groups first). */
    private List<Holder> chain(Map<String, String> ctx) {
        List<Holder> out = new ArrayList<>(List.of(this));
        for (int i = 0; i < out.size(); i++)
            out.get(i).live(ctx).filter(InheritanceNode.class::isInstance)
                    .map(n -> lp.groups.get(((InheritanceNode) n).getGroupName())).filter(Objects::nonNull).distinct()
                    .filter(g -> !out.contains(g)).sorted(Comparator.comparingInt(Holder::weight).reversed()).toList()
                    .forEach(out::add);
        return out;
    }

    private Stream<Node> live(Map<String, String> ctx) {
        return nodes.stream().filter(n -> !n.hasExpired()
                && ((Lp.N) Api.impl(n)).ctx().entrySet().stream().allMatch(e -> e.getValue().equals(ctx.get(e.getKey()))));
    }

    private int weight() { return getWeight().orElse(0); }
}
