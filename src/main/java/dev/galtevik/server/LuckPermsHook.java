package dev.galtevik.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.jspecify.annotations.Nullable;

/** Rangi przez LuckPerms: węzeł galtevik.rank.* albo główna grupa z prefiksem. */
final class LuckPermsHook {
    private static final String RANK_NODE = "galtevik.rank.";

    private final LuckPerms api;

    private LuckPermsHook(LuckPerms api) {
        this.api = api;
    }

    /**
     * Returns null when LuckPerms is absent or not yet started, so callers must check the result.
     */
    static LuckPermsHook create(Logger logger) {
        try {
            return new LuckPermsHook(LuckPermsProvider.get());
        } catch (IllegalStateException | NoClassDefFoundError e) {
            logger.warning("LuckPerms nie jest gotowy - rangi będą niedostępne");
            return null;
        }
    }

    /** Dopisuje do wiadomości główną grupę i prefiks gracza. */
    void fill(UUID uuid, JsonObject msg) {
        // Returns null for a user LuckPerms has not loaded; the message is then left unchanged.
        User user = api.getUserManager().getUser(uuid);
        if (user == null) {
            return;
        }
        msg.addProperty("rank", user.getPrimaryGroup());
        String prefix = user.getCachedData().getMetaData().getPrefix();
        if (prefix != null) {
            msg.addProperty("prefix", prefix);
        }
    }

    /** Ranga gracza: najpierw węzeł uprawnień, potem główna grupa (poza default). */
    @Nullable JsonObject rank(UUID uuid) {
        User user = api.getUserManager().getUser(uuid);
        if (user == null) {
            return null;
        }
        // Węzeł galtevik.rank.<nazwa>[.<kolor>] ma pierwszeństwo przed grupą.
        for (Map.Entry<String, Boolean> node : user.getCachedData().getPermissionData()
                .getPermissionMap().entrySet()) {
            // Negated nodes are skipped. If several rank nodes are set, the first one in map
            // iteration order wins.
            if (!node.getValue() || !node.getKey().startsWith(RANK_NODE)) {
                continue;
            }
            String rest = node.getKey().substring(RANK_NODE.length());
            // The last dot splits off the colour: galtevik.rank.head_admin.red gives the name head
            // admin with a colour taken from red, while galtevik.rank.mod gives no colour.
            int dot = rest.lastIndexOf('.');
            String name = dot > 0 ? rest.substring(0, dot) : rest;
            String color = dot > 0 ? Ranks.color(rest.substring(dot + 1)) : null;
            if (!name.isEmpty()) {
                return Ranks.json(name.replace('_', ' '), color);
            }
        }

        String group = user.getPrimaryGroup();
        // The default group means no rank.
        if (group == null || group.equalsIgnoreCase("default")) {
            return null;
        }
        String prefix = user.getCachedData().getMetaData().getPrefix();
        String name = prefix != null && !Ranks.stripColors(prefix).isEmpty()
                ? Ranks.stripColors(prefix).replaceAll("^[\\[(]|[])]$", "")
                : group;
        return Ranks.json(name, Ranks.colorFromPrefix(prefix));
    }
}
