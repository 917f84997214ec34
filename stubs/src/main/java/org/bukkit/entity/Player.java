// Stand-in for the Paper API type org.bukkit.entity.Player (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * A connected player (the stand-in's own state holder). What reaches the player's client is printed:
 * chat as {@code [to NAME] text}, channel messages as {@code [NAME <- channel] json}, boss bars as
 * {@code [bar NAME] text}, action bars as {@code [actionbar NAME] text}, a kick as {@code [kick NAME] text}.
 */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server.KnownPlayer known;
    private PlayerProfile profile;
    private final InetSocketAddress address;
    private volatile boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<String, Boolean> perms = new ConcurrentHashMap<>();
    private volatile java.util.function.Supplier<Map<String, Boolean>> injected = Map::of;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private Inventory opened;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<BossBar> bars = ConcurrentHashMap.newKeySet();
    private final BossBar.Listener barListener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            print("[bar " + getName() + "] " + PLAIN.serialize(newName));
        }
    };
    private Entity spectatorTarget;
    private boolean allowFlight;
    private int foodLevel = 20;
    private int level;
    private final long joinTick;

    public Player(Server.KnownPlayer known, Location location, int port) {
        super(EntityType.PLAYER, known.getUniqueId(), location);
        this.known = known;
        this.profile = new PlayerProfile(known.getUniqueId(), known.getName());
        // The address is always the loopback host with the given port, while Paper reports the
        // client's real remote address.
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.joinTick = Bukkit.getCurrentTick();
    }

    private void print(String line) {
        if (online) Bukkit.getServer().print(line);
    }

    // ---- identity ----

    @Override public String getName() { return known.getName(); }
    @Override public boolean isOp() { return known.isOp(); }
    @Override public void setOp(boolean op) { known.setOp(op); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public long getFirstPlayed() { return known.getFirstPlayed(); }
    @Override public boolean hasPlayedBefore() { return known.hasPlayedBefore(); }

    /** Stand-in: the player left (quit or kick). */
    public void setOffline() {
        known.addPlayTicks(Bukkit.getCurrentTick() - joinTick);
        online = false;
        for (BossBar bar : bars) hideBossBar(bar);
    }

    public InetSocketAddress getAddress() { return address; }
    /**
     * Fixed at 0 in this stub, while Paper returns the connection's measured latency.
     */
    public int getPing() { return 0; }

    public PlayerProfile getPlayerProfile() { return profile.copy(); }
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile.copy(); }

    /**
     * The argument is ignored, so every statistic gives the ticks played (the stored ticks plus
     * this session's), unlike Paper, which returns the counter asked for.
     */
    public int getStatistic(Statistic statistic) {
        return (int) (known.getPlayTicks() + (online ? Bukkit.getCurrentTick() - joinTick : 0));
    }

    // ---- state ----

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; if (mode != GameMode.SPECTATOR) spectatorTarget = null; }

    public Entity getSpectatorTarget() { return spectatorTarget; }

    public void setSpectatorTarget(Entity entity) {
        if (gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        spectatorTarget = entity;
    }

    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) { this.allowFlight = flight; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { this.foodLevel = value; }
    public int getLevel() { return level; }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /** Opens an inventory window, printed as {@code [inventory NAME] SIZE slots: SLOT type xN, ...}. */
    public void openInventory(Inventory inventory) {
        this.opened = inventory;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s != null) sb.append(sb.isEmpty() ? " " : ", ").append(i).append(' ').append(s.getType().getKey().getKey()).append(" x").append(s.getAmount());
        }
        print("[inventory " + getName() + "] " + inventory.getSize() + " slots:" + sb);
    }

    /** Stand-in: the inventory this player has open (null when none). */
    public Inventory openedInventory() { return opened; }

    /**
     * This stub ignores the plugin and only records the UUID, while Paper keeps hides per plugin
     * and removes the other player from this client's view.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }

    // ---- messages ----

    @Override
    public void sendMessage(Component message) { print("[to " + getName() + "] " + PLAIN.serialize(message)); }

    @Override
    public void sendActionBar(Component message) { print("[actionbar " + getName() + "] " + PLAIN.serialize(message)); }

    /**
     * The bytes are printed as UTF-8 text and the channel goes unchecked, while Paper sends them
     * raw and throws for a channel the plugin has not registered.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        print("[" + getName() + " <- " + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (!bars.add(bar)) return;
        bar.addListener(barListener);
        print("[bar " + getName() + "] " + PLAIN.serialize(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) bar.removeListener(barListener);
    }

    /** A block change only this client sees: for a sign, its lines are printed as {@code [sign NAME] front || back}. */
    public void sendBlockUpdate(Location location, TileState state) {
        if (state instanceof Sign sign)
            print("[sign " + getName() + "] " + lines(sign.getSide(Side.FRONT)) + " || " + lines(sign.getSide(Side.BACK)));
    }

    private static String lines(SignSide side) {
        return String.join("|", side.lines().stream().map(PLAIN::serialize).toList());
    }

    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

    // ---- kick and ban ----

    public void kick(Component message) {
        if (!online) return;
        print("[kick " + getName() + "] " + PLAIN.serialize(message).replace("\n", " | "));
        Bukkit.getServer().disconnect(this);
    }

    public BanEntry<PlayerProfile> ban(String reason, Duration duration, String source, boolean kickPlayer) {
        Date expires = duration == null ? null : new Date(System.currentTimeMillis() + duration.toMillis());
        BanEntry<PlayerProfile> entry = Bukkit.getServer().getProfileBans().addBan(profile, reason, expires, source);
        if (kickPlayer) kick(Server.banMessage(entry));
        return entry;
    }

    // ---- permissions: the perm line sets nodes; an unset node is true for OP ----

    private Map<String, Boolean> effective() {
        Map<String, Boolean> out = new LinkedHashMap<>(injected.get());
        out.putAll(perms);
        return out;
    }

    @Override
    public boolean hasPermission(String name) {
        // An unset node always falls back to op status here, while Paper uses the default of a
        // registered permission, which may be true, false or not-op.
        Boolean v = effective().get(name.toLowerCase(Locale.ROOT));
        return v != null ? v : isOp();
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        effective().forEach((k, v) -> out.add(new PermissionAttachmentInfo(k, v)));
        return out;
    }

    /** Stand-in: the console's perm line; null unsets the node. */
    public void setPermission(String node, Boolean value) {
        if (value == null) perms.remove(node.toLowerCase(Locale.ROOT));
        else perms.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** Stand-in: a permission plug-in's nodes for this player (LuckPerms injects its permissible); perm lines override them. */
    public void injectPermissions(java.util.function.Supplier<Map<String, Boolean>> nodes) { injected = nodes; }

    // ---- looking at blocks ----

    /** Walks the line of sight from the eyes in small steps: the first block that is not air, and the face entered. */
    private Object[] target(int maxDistance) {
        Location eye = getLocation();
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // The eyes sit a fixed 1.62 above the feet, even when sneaking, while Paper uses the
        // current eye height.
        double x = eye.getX(), y = eye.getY() + 1.62, z = eye.getZ();
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        for (double d = 0; d <= maxDistance; d += 0.02) {
            int nx = (int) Math.floor(x + dx * d), ny = (int) Math.floor(y + dy * d), nz = (int) Math.floor(z + dz * d);
            if (nx == bx && ny == by && nz == bz) continue;
            BlockFace face = nx != bx ? (nx > bx ? BlockFace.WEST : BlockFace.EAST)
                    : ny != by ? (ny > by ? BlockFace.DOWN : BlockFace.UP) : (nz > bz ? BlockFace.NORTH : BlockFace.SOUTH);
            bx = nx; by = ny; bz = nz;
            if (by < getWorld().getMinHeight() || by >= getWorld().getMaxHeight()) continue;
            Block b = getWorld().getBlockAt(bx, by, bz);
            // Any non-air block ends the walk, water and lava included, while Paper's exact ray
            // trace passes through fluids.
            if (!b.getType().isAir()) return new Object[] { b, face };
        }
        return null;
    }

    public Block getTargetBlockExact(int maxDistance) {
        Object[] t = target(maxDistance);
        return t == null ? null : (Block) t[0];
    }

    public BlockFace getTargetBlockFace(int maxDistance) {
        Object[] t = target(maxDistance);
        return t == null ? null : (BlockFace) t[1];
    }
}
