// Stand-in server (GalteVik's, not Paper): the console lines that act on the world: move, spawn and the players' acts.
package standin;

import io.papermc.paper.event.player.PlayerOpenSignEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * {@code move NAME X Y Z}: the player walks there (PlayerMoveEvent; a cancelled move leaves the player where
 * they were). {@code spawn TYPE X Y Z [WORLD]}: an entity of that type appears (in "world" unless named).
 * The players' acts use the item in the main hand ({@code hold NAME SLOT} picks the hotbar slot); TARGET is a
 * player's name, an entity's UUID or the X Y Z of a block; the player first turns to look at it:
 * {@code break NAME X Y Z}, {@code use NAME [X Y Z]} (right click), {@code throw NAME TARGET} (snowball, egg,
 * splash potion), {@code shoot NAME TARGET} (bow), {@code hit NAME TARGET}, {@code sign NAME X Y Z L1|L2|L3|L4}
 * (places a sign there if none), {@code opensign NAME X Y Z}, {@code book NAME P1|P2} (signs the writable book).
 * Projectiles fly at once: they are where the target is and hit it.
 */
public final class WorldActs implements Extension {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private StandinServer server;

    @Override
    public void register(StandinServer server) {
        this.server = server;
        server.act("move", rest -> {
            String[] a = rest.strip().split("\\s+");
            if (a.length < 4) { server.log(Level.INFO, "Usage: move NAME X Y Z"); return; }
            Player p = server.getPlayerExact(a[0]);
            if (p == null) { server.log(Level.INFO, "No player " + a[0] + " online"); return; }
            Location from = p.getLocation();
            Location to = new Location(from.getWorld(), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), from.getYaw(), from.getPitch());
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
            if (!e.callEvent()) {
                server.log(Level.INFO, p.getName() + " stays at " + coords(from) + " (move cancelled)");
                return;
            }
            // The player is placed at the event's destination at once, without the collision,
            // speed or reach checks the game makes on movement. A handler that changes the
            // destination is still followed.
            p.teleport(e.getTo());
            server.log(Level.INFO, p.getName() + " moved to " + coords(e.getTo()));
        });
        server.act("spawn", rest -> {
            String[] a = rest.strip().split("\\s+");
            EntityType type = a.length < 4 ? null : EntityType.fromName(a[0]);
            if (type == null || type == EntityType.PLAYER) { server.log(Level.INFO, "Usage: spawn TYPE X Y Z [WORLD]"); return; }
            World w = server.getWorld(a.length > 4 ? a[4] : "world");
            if (w == null) { server.log(Level.INFO, "No world " + a[4]); return; }
            Entity e = w.spawnEntity(new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), type);
            server.log(Level.INFO, "Spawned " + type.name().toLowerCase(Locale.ROOT) + " " + e.getUniqueId() + " at "
                    + coords(e.getLocation()) + " in " + w.getName());
        });
        server.act("hold", rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = player(a[0]);
            if (p != null && a.length > 1) p.getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
        });
        server.act("break", rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = player(a[0]);
            if (p == null || a.length < 4) return;
            Block b = block(p, a, 1);
            // Blocks with negative hardness, such as bedrock, are refused even for a player in
            // creative mode, whom the game lets break them.
            if (b.getType().isAir() || b.getType().getHardness() < 0) { server.log(Level.INFO, "Cannot break " + b.getType()); return; }
            look(p, b);
            ItemStack tool = p.getInventory().getItemInMainHand();
            if (!new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, tool.isEmpty() ? null : tool, EquipmentSlot.HAND).callEvent()) return;
            BlockBreakEvent e = new BlockBreakEvent(b, p);
            if (!e.callEvent()) { server.log(Level.INFO, p.getName() + " cannot break " + b + " (cancelled)"); return; }
            if (e.isDropItems()) b.breakNaturally(tool); else b.setType(Material.AIR);
            server.log(Level.INFO, p.getName() + " broke " + b.getX() + " " + b.getY() + " " + b.getZ());
        });
        server.act("use", rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = player(a[0]);
            if (p == null) return;
            if (a.length >= 4) look(p, block(p, a, 1));
            server.log(Level.INFO, p.getName() + " uses " + p.getInventory().getItemInMainHand().getType()
                    + (rightClick(p) ? "" : " (cancelled)"));
        });
        aimed("throw", (p, h) -> {
            ItemStack hand = p.getInventory().getItemInMainHand();
            EntityType type = switch (hand.getType()) {
                case SNOWBALL -> EntityType.SNOWBALL;
                case EGG -> EntityType.EGG;
                case SPLASH_POTION -> EntityType.SPLASH_POTION;
                default -> null;
            };
            if (type == null) { server.log(Level.INFO, p.getName() + " holds nothing to throw"); return; }
            if (!rightClick(p)) return;
            ThrowableProjectile pr = (ThrowableProjectile) p.getWorld().spawnEntity(p.getLocation().add(0, 1.62, 0), type);
            ItemStack one = hand.clone();
            one.setAmount(1);
            pr.setItem(one);
            pr.setShooter(p);
            if (p.getGameMode() != GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
                p.getInventory().setItemInMainHand(hand);
            }
            fly(p, pr, h);
        });
        aimed("shoot", (p, h) -> {
            ItemStack bow = p.getInventory().getItemInMainHand();
            if (bow.getType() != Material.BOW) { server.log(Level.INFO, p.getName() + " holds no bow"); return; }
            if (!rightClick(p)) return;
            // No arrow is needed in the inventory and none is used up, unlike the game, where a
            // bow outside creative mode shoots only with arrows.
            Arrow arrow = (Arrow) p.getWorld().spawnEntity(p.getLocation().add(0, 1.62, 0), EntityType.ARROW);
            arrow.setShooter(p);
            EntityShootBowEvent e = new EntityShootBowEvent(p, bow, arrow, EquipmentSlot.HAND);
            if (!e.callEvent()) { arrow.remove(); server.log(Level.INFO, p.getName() + " does not shoot (cancelled)"); return; }
            if (e.getProjectile() instanceof Projectile pr) fly(p, pr, h);
        });
        aimed("hit", (p, h) -> {
            if (h.entity() == null) return;
            if (!new PrePlayerAttackEntityEvent(p, h.entity(), true).callEvent()) {
                server.log(Level.INFO, p.getName() + " does not hit " + h.entity().getName() + " (cancelled)");
                return;
            }
            // The damage is the player's attack damage attribute alone. Critical hits,
            // enchantments and the game's attack cooldown play no part.
            if (h.entity() instanceof LivingEntity le) le.damage(p.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), p);
            server.log(Level.INFO, p.getName() + " hit " + h.entity().getName());
        });
        server.act("sign", rest -> {
            String[] a = rest.strip().split("\\s+", 5);
            Player p = player(a[0]);
            if (p == null || a.length < 4) return;
            Block b = block(p, a, 1);
            if (!(b.getState() instanceof Sign)) {
                // The sign is set without the supporting block or reach the game requires for
                // placing one, and no sign item is taken from the player.
                b.setType(Material.OAK_SIGN);
                if (!new PlayerOpenSignEvent(p, (Sign) b.getState(), Side.FRONT, PlayerOpenSignEvent.Cause.PLACE).callEvent()) return;
            }
            String[] text = Arrays.copyOf((a.length > 4 ? a[4] : "").split("\\|", -1), 4);
            List<Component> lines = Arrays.stream(text).map(t -> (Component) Component.text(t == null ? "" : t)).toList();
            SignChangeEvent e = new SignChangeEvent(b, p, lines, Side.FRONT);
            if (!e.callEvent()) { server.log(Level.INFO, p.getName() + " cannot write the sign (cancelled)"); return; }
            Sign sign = (Sign) b.getState();
            for (int i = 0; i < 4; i++) sign.getSide(Side.FRONT).line(i, e.line(i));
            sign.update();
            server.log(Level.INFO, "Sign at " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + legacy(e.lines()));
        });
        server.act("opensign", rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = player(a[0]);
            if (p == null || a.length < 4) return;
            if (!(block(p, a, 1).getState() instanceof Sign sign)) { server.log(Level.INFO, "No sign there"); return; }
            boolean open = new PlayerOpenSignEvent(p, sign, Side.FRONT, PlayerOpenSignEvent.Cause.INTERACT).callEvent();
            server.log(Level.INFO, p.getName() + (open ? " opens the sign editor" : " cannot open the sign (cancelled)"));
        });
        server.act("book", rest -> {
            String[] a = rest.strip().split("\\s+", 2);
            Player p = player(a[0]);
            if (p == null) return;
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand.getType() != Material.WRITABLE_BOOK) { server.log(Level.INFO, p.getName() + " holds no writable book"); return; }
            BookMeta before = (BookMeta) hand.getItemMeta(), after = before.clone();
            // The title is always Book and the author the player's name, where in the game the
            // player types the title when signing.
            after.setBook(Component.text("Book"), Component.text(p.getName()),
                    Arrays.stream((a.length > 1 ? a[1] : "").split("\\|", -1)).map(t -> (Component) Component.text(t)).toList());
            PlayerEditBookEvent e = new PlayerEditBookEvent(p, after, true);
            if (!e.callEvent()) { server.log(Level.INFO, p.getName() + " cannot sign the book (cancelled)"); return; }
            ItemStack book = new ItemStack(e.isSigning() ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
            book.setItemMeta(e.getNewBookMeta());
            p.getInventory().setItemInMainHand(book);
            server.log(Level.INFO, p.getName() + " signed a book: " + legacy(e.getNewBookMeta().pages()));
        });
    }

    private static String coords(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }

    private static String legacy(List<Component> lines) { return String.join("|", lines.stream().map(LEGACY::serialize).toList()); }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.log(Level.INFO, "No player " + name + " online");
        return p;
    }

    private static Block block(Player p, String[] a, int i) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /** Where a projectile or a blow lands: an entity, or (entity null) the top of a block. */
    private record Hit(Entity entity, Block block, Location at) {}

    /** An act {@code NAME TARGET}: runs once the player and the target are found. */
    private void aimed(String act, BiConsumer<Player, Hit> body) {
        server.act(act, rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = player(a[0]);
            Hit h = p == null || a.length < 2 ? null : hit(p, a);
            if (h != null) body.accept(p, h);
        });
    }

    /** a[1..]: a player's name, an entity's UUID or X Y Z; the player turns to look at it. */
    private Hit hit(Player p, String[] a) {
        if (a.length >= 4) {
            Block b = block(p, a, 1);
            look(p, b);
            return new Hit(null, b, b.getLocation().add(0.5, 1, 0.5));
        }
        Entity e = server.getPlayerExact(a[1]);
        try {
            if (e == null) e = server.getEntity(UUID.fromString(a[1]));
        } catch (IllegalArgumentException ignored) {
            // not a UUID
        }
        if (e == null) { server.log(Level.INFO, "No target " + a[1]); return null; }
        turn(p, e.getLocation().add(0, 1, 0));
        return new Hit(e, null, e.getLocation());
    }

    /** Right click with the main hand at what the player looks at (within reach); false when cancelled. */
    private static boolean rightClick(Player p) {
        // The reach is 5 blocks in every game mode, where in the game survival players reach less
        // far than creative ones.
        Block b = p.getTargetBlockExact(5);
        ItemStack hand = p.getInventory().getItemInMainHand();
        return new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, hand.isEmpty() ? null : hand,
                EquipmentSlot.HAND).callEvent();
    }

    /** The projectile reaches the target: hit event, then the splash (potion), the hatching (egg) or the arrow's damage. */
    private void fly(Player p, Projectile pr, Hit h) {
        pr.teleport(h.at());
        boolean hit = new ProjectileHitEvent(pr, h.entity()).callEvent();
        if (hit && pr instanceof ThrownPotion potion) {
            Map<LivingEntity, Double> near = new HashMap<>();
            for (LivingEntity le : pr.getWorld().getLivingEntities()) {
                double d = le.getLocation().distance(h.at());
                if (d < 4) near.put(le, le == h.entity() ? 1 : 1 - d / 4);
            }
            new PotionSplashEvent(potion, h.entity(), near).callEvent();
        } else if (hit && pr instanceof Egg egg) {
            // One egg in eight hatches, and then always a single chicken. In the game a hatching
            // egg sometimes gives four.
            PlayerEggThrowEvent e = new PlayerEggThrowEvent(p, egg, ThreadLocalRandom.current().nextInt(8) == 0, (byte) 1, EntityType.CHICKEN);
            e.callEvent();
            for (int i = 0; e.isHatching() && i < e.getNumHatches(); i++) pr.getWorld().spawnEntity(h.at(), e.getHatchingType());
        } else if (hit && pr instanceof AbstractArrow && h.entity() instanceof LivingEntity le) {
            // Arrow damage is a fixed 6, where in the game it depends on the arrow's speed.
            le.damage(6, p);
        }
        // an arrow that hit a block stays stuck in it
        if (!(pr instanceof AbstractArrow) || h.entity() != null || !hit) pr.remove();
        server.log(Level.INFO, p.getName() + "'s " + pr.getType().getKey().getKey() + " hit "
                + (h.entity() != null ? h.entity().getName() : h.block().getType() + " at " + coords(h.at())));
    }

    /** Turns the player to the middle of the block's open face that faces the eyes most. */
    private static void look(Player p, Block b) {
        Location eye = p.getLocation().add(0, 1.62, 0), to = b.getLocation().add(0.5, 0.5, 0.5);
        double best = -2;
        for (BlockFace f : new BlockFace[] {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            if (!b.getRelative(f).getType().isAir()) continue;
            Location c = b.getLocation().add(0.5 + f.getModX() * 0.49, 0.5 + f.getModY() * 0.49, 0.5 + f.getModZ() * 0.49);
            double vx = eye.getX() - c.getX(), vy = eye.getY() - c.getY(), vz = eye.getZ() - c.getZ();
            double dot = (vx * f.getModX() + vy * f.getModY() + vz * f.getModZ()) / Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (dot > best) { best = dot; to = c; }
        }
        turn(p, to);
    }

    private static void turn(Player p, Location at) {
        Location l = p.getLocation();
        double dx = at.getX() - l.getX(), dy = at.getY() - l.getY() - 1.62, dz = at.getZ() - l.getZ();
        l.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        l.setPitch((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
        p.teleport(l);
    }
}
