/*
 * Gives tagged items special effects for players who hold the permission. These are a splash
 * potion that kills everyone it hits, a weapon that kills in one blow, a lightning staff, an
 * exploding egg, a freezing snowball, a bow whose arrows teleport the shooter and a pickaxe that
 * mines 3×3. Each listener reads the tag string stored under one plugin key and ignores anything
 * else. The teleport bow works in two steps: onShoot copies a tag onto the arrow entity so onHit
 * can recognise it later. The breaking set keeps onBreak from re-entering itself through the break
 * events it fires.
 */
package dev.galtevik.server;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jspecify.annotations.Nullable;

/**
 * Przedmioty specjalne, rozpoznawane po tagu {@code item} pluginu w
 * {@code PersistentDataContainer}. Działają tylko dla graczy z uprawnieniem
 * {@link #PERMISSION}.
 */
final class SpecialItems implements Listener {

    /** Uprawnienie do używania przedmiotów specjalnych. */
    static final String PERMISSION = "galtevik.items.special";

    private final GalteVikPlugin plugin;
    /**
     * One key serves both as the tag that type reads and as the id of the jump modifier added by
     * the freeze snowball.
     */
    private final NamespacedKey key;
    /** Gracze, dla których właśnie rozbijamy obszar - ich sztuczne BlockBreakEvent nie rozbijają dalej. */
    private final Set<UUID> breaking = new HashSet<>();

    SpecialItems(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "item");
    }

    /**
     * Null items and items without meta count as untagged and return null, which every caller's
     * equals check treats as no match.
     */
    private @Nullable String type(@Nullable ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Reads an entity's own container, used for the arrow tagged in onShoot rather than for an
     * item.
     */
    private @Nullable String type(PersistentDataHolder holder) {
        return holder.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Returns false for any non-player source, such as a mob or a dispenser, so projectiles it
     * launches do nothing special.
     */
    private boolean allowed(@Nullable Object who) {
        return who instanceof Player p && plugin.has(p, PERMISSION);
    }

    /** Cząsteczki duszy i śmierć celu. */
    private static void kill(LivingEntity target) {
        // Spawns 20 soul particles about chest height, then sets health to 0 to kill directly
        // instead of dealing damage.
        target.getWorld().spawnParticle(Particle.SOUL,
                target.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
        target.setHealth(0);
    }

    /** Mikstura śmierci zabija wszystkich trafionych poza rzucającym. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        ThrownPotion potion = event.getPotion();
        // The thrower's permission is checked, not the permission of those who are hit.
        if (!"death_potion".equals(type(potion.getItem())) || !allowed(potion.getShooter())) {
            return;
        }
        for (LivingEntity target : event.getAffectedEntities()) {
            // The thrower survives even when caught in their own splash.
            if (target.equals(potion.getShooter())) {
                continue;
            }
            kill(target);
        }
    }

    /** Przedmiot {@code one_hit} zabija atakowaną istotę jednym ciosem. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(PrePlayerAttackEntityEvent event) {
        Player player = event.getPlayer();
        // Only the main hand is checked, so a tagged off-hand item does nothing.
        if (!"one_hit".equals(type(player.getInventory().getItemInMainHand()))) {
            return;
        }
        if (!allowed(player)) {
            return;
        }
        if (event.getAttacked() instanceof LivingEntity target && !target.equals(player)) {
            // The player's own entity is excluded, and cancelling keeps the normal attack from
            // also applying.
            event.setCancelled(true); // jeden cios i po walce
            kill(target);
        }
    }

    /** Prawy klik przedmiotem {@code lightning} przyzywa piorun w blok, na który patrzy gracz. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return; // zdarzenie odpala się dwa razy, raz na rękę
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        // event.getItem() is the item used in this interaction, which after the hand check above
        // is the main-hand item.
        if (!"lightning".equals(type(event.getItem()))) {
            return;
        }
        if (!allowed(player)) {
            return;
        }
        // Cancelled before the block lookup, so the item's normal use is suppressed even when no
        // block is found.
        event.setCancelled(true);
        // Searches up to 120 blocks. The strike lands on the top centre of the block, 0.5 in and 1
        // up from its corner.
        Block block = player.getTargetBlockExact(120);
        if (block == null) {
            return; // pudło w niebo
        }
        player.getWorld().strikeLightning(block.getLocation().add(0.5, 1, 0.5));
    }

    /** Wybuchowe jajko nie wykluwa kurczaków - tylko eksploduje po trafieniu. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEggThrow(PlayerEggThrowEvent event) {
        // There is no permission check here, so any tagged egg stops hatching. The explosion in
        // onHit still needs the permission.
        if ("explosive_egg".equals(type(event.getEgg().getItem()))) {
            event.setHatching(false);
        }
    }

    /** Trafienia pocisków: wybuchowe jajko, zamrażająca śnieżka i strzała teleportująca. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        // Without a permitted player shooter, all three projectiles behave normally.
        if (!allowed(projectile.getShooter())) {
            return;
        }
        // The effect centres on the entity that was hit, or on where the projectile stopped when
        // it hit a block.
        Location at = event.getHitEntity() != null
                ? event.getHitEntity().getLocation() : projectile.getLocation();

        if (projectile instanceof Egg egg && "explosive_egg".equals(type(egg.getItem()))) {
            // moc 4, bez ognia i bez niszczenia bloków
            at.getWorld().createExplosion(at, 4f, false, false, (Entity) projectile.getShooter());
        } else if (projectile instanceof Snowball ball && "freeze".equals(type(ball.getItem()))) {
            // na 10 s: silne spowolnienie, blokada skoku i zmęczenie przy kopaniu
            if (event.getHitEntity() instanceof LivingEntity target) {
                // 200 ticks are 10 s, and amplifier 9 means Slowness level 10.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 9, false, true));
                // A jump boost level only raises a jump, so the jump strength is zeroed for the
                // same 10 s instead.
                AttributeInstance jump = target.getAttribute(Attribute.JUMP_STRENGTH);
                // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so -1 sets jump strength × 0. The
                // null check stops a second hit from adding a duplicate key, and the removal
                // scheduled by the first hit still ends the effect 200 ticks after that hit.
                if (jump != null && jump.getModifier(key) == null) {
                    jump.addTransientModifier(new AttributeModifier(key, -1, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
                    Bukkit.getScheduler().runTaskLater(plugin, () -> jump.removeModifier(key), 200L);
                }
                // Amplifier 4 is Mining Fatigue level 5 for the same 200 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 200, 4, false, true));
                // Math.max keeps a longer freeze that is already running instead of shortening it.
                target.setFreezeTicks(Math.max(target.getFreezeTicks(), 200));
                at.getWorld().spawnParticle(Particle.SNOWFLAKE,
                        at.clone().add(0, 1, 0), 40, 0.4, 0.6, 0.4, 0.02);
            }
        } else if (projectile instanceof Arrow arrow && "teleport".equals(type(arrow))
                && projectile.getShooter() instanceof Player shooter) {
            // Copying the shooter's yaw and pitch keeps their view direction after the teleport.
            // The arrow is then removed so it can't land again.
            Location to = at.clone();
            to.setYaw(shooter.getLocation().getYaw());
            to.setPitch(shooter.getLocation().getPitch());
            shooter.teleport(to);
            arrow.remove();
        }
    }

    /** Łuk teleportujący znakuje wystrzeloną strzałę, żeby trafienie ją rozpoznało. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        // The tag goes on the arrow entity because onHit only sees the projectile, not the bow
        // that fired it.
        if (!"teleport_bow".equals(type(event.getBow()))) {
            return;
        }
        // Non-player shooters such as skeletons fail this check.
        if (!allowed(event.getEntity())) {
            return;
        }
        // Only Arrow projectiles get the tag; any other projectile stays unmarked.
        if (event.getProjectile() instanceof Arrow arrow) {
            arrow.getPersistentDataContainer().set(key, PersistentDataType.STRING, "teleport");
        }
    }

    /**
     * Kilof obszarowy rozbija 3×3 bloki w płaszczyźnie, na którą patrzy gracz.
     *
     * <p>Każdy dodatkowy blok przechodzi przez własne {@code BlockBreakEvent},
     * więc wtyczki ochronne mogą go zablokować.</p>
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // MONITOR with ignoreCancelled means this runs only when the original break went through.
        // An id in breaking belongs to the loop below: the events it fires come back here
        // synchronously and must not start an area of their own.
        Player player = event.getPlayer();
        if (breaking.contains(player.getUniqueId())) {
            return;
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!"area_pickaxe".equals(type(tool))) {
            return;
        }
        if (!allowed(player)) {
            return;
        }
        // Uses the face the player looks at within 6 blocks. It is null when nothing is in reach,
        // and then only the centre block breaks.
        BlockFace face = player.getTargetBlockFace(6);
        if (face == null) {
            return;
        }
        Block center = event.getBlock();
        breaking.add(player.getUniqueId());
        try {
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    if (a == 0 && b == 0) {
                        continue; // środek leci zdarzeniem normalnym
                    }
                    // UP and DOWN spread over x and z, NORTH and SOUTH over x and y, and EAST,
                    // WEST or any other face over y and z. For example, a top face with a=1, b=-1
                    // picks the block at x+1, z-1.
                    Block other = switch (face) {
                        case UP, DOWN -> center.getRelative(a, 0, b);
                        case NORTH, SOUTH -> center.getRelative(a, b, 0);
                        default -> center.getRelative(0, a, b);
                    };
                    // Skips air, liquids and unbreakable blocks, whose hardness is negative.
                    if (other.getType().isAir() || other.getType().getHardness() < 0 || other.isLiquid()) {
                        continue;
                    }
                    // Each extra block gets its own event so protection listeners can veto it.
                    // callEvent returns false when any listener cancelled it.
                    BlockBreakEvent check = new BlockBreakEvent(other, player);
                    if (check.callEvent()) {
                        other.breakNaturally(tool, true, true);
                    }
                }
            }
        } finally {
            // finally clears the guard even if a listener throws; otherwise onBreak would skip
            // every later break by this player.
            breaking.remove(player.getUniqueId());
        }
    }
}
