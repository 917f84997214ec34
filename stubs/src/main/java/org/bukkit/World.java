// Stand-in for the Paper API type org.bukkit.World (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

/**
 * A world of the stand-in server: flat terrain made on demand (bedrock at y=0, stone, dirt, the surface
 * block at y=64, air above), chunks loaded around the spawn and the players, and the entities in it.
 */
public class World {
    public enum Environment { NORMAL, NETHER }

    /** Chunks kept loaded around the spawn and around each player (radius in chunks). */
    public static final int VIEW_RADIUS = 2;
    public static final int SURFACE = 64;

    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private Location spawn;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.spawn = new Location(this, 0.5, SURFACE + 1, 0.5);
        loadAround(spawn);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return 0; }
    public int getMaxHeight() { return 256; }
    public Location getSpawnLocation() { return spawn.clone(); }

    // ---- terrain and blocks ----

    /** The generated block type at a position, before any change. */
    public Material generated(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        if (y == 0) return Material.BEDROCK;
        if (environment == Environment.NETHER) return y <= SURFACE ? Material.NETHERRACK : Material.AIR;
        if (y < SURFACE - 4) return Material.STONE;
        if (y < SURFACE) return Material.DIRT;
        return y == SURFACE ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** Loads the chunk (as the real getBlockAt does) and gives its block. */
    public Block getBlockAt(int x, int y, int z) { return getChunkAt(x >> 4, z >> 4).block(x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) { return getChunkAt(x >> 4, z >> 4).highestY(x & 15, z & 15); }

    // ---- chunks ----

    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    public Chunk getChunkAt(int cx, int cz) { return chunks.computeIfAbsent(key(cx, cz), k -> new Chunk(this, cx, cz)); }
    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    public boolean isChunkLoaded(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    /** Loads the chunks within VIEW_RADIUS of a location (the spawn, a player). */
    public void loadAround(Location l) {
        int cx = l.getBlockX() >> 4, cz = l.getBlockZ() >> 4;
        for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++)
            for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) getChunkAt(cx + dx, cz + dz);
    }

    // ---- entities ----

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof LivingEntity l) out.add(l);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Stand-in: puts an entity (also a joining player) into this world and loads its chunks. */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
        if (e instanceof Player) loadAround(e.getLocation()); else getChunkAt(e.getLocation());
    }

    /** Stand-in: takes an entity out of this world (removal, a player quitting, a teleport to another world). */
    public void removeEntity(Entity e) { entities.remove(e); }

    public Entity spawnEntity(Location at, EntityType type) {
        Location l = new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        UUID id = UUID.randomUUID();
        Entity e = switch (type) {
            case ARMOR_STAND -> new ArmorStand(id, l);
            case ITEM -> new Item(id, l, new ItemStack(Material.STONE));
            case EXPERIENCE_ORB -> new ExperienceOrb(id, l);
            case ARROW -> new Arrow(id, l);
            case SNOWBALL -> new Snowball(id, l);
            case EGG -> new Egg(id, l);
            case SPLASH_POTION -> new ThrownPotion(id, l);
            case LIGHTNING_BOLT -> new LightningStrike(id, l);
            default -> type.isAlive() ? new LivingEntity(type, id, l) : new Entity(type, id, l);
        };
        addEntity(e);
        return e;
    }

    public Item dropItem(Location at, ItemStack stack) {
        Item item = (Item) spawnEntity(at, EntityType.ITEM);
        item.setItemStack(stack);
        return item;
    }

    public Item dropItemNaturally(Location at, ItemStack stack) { return dropItem(at, stack); }

    public LightningStrike strikeLightning(Location at) { return (LightningStrike) spawnEntity(at, EntityType.LIGHTNING_BOLT); }

    /**
     * An explosion: living entities within 2*power take the vanilla damage by distance; with breakBlocks
     * the blocks within power that can break (hardness >= 0) turn to air.
     */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source) {
        double reach = 2 * power;
        for (LivingEntity e : getLivingEntities()) {
            if (e.isDead()) continue;
            double d = e.getLocation().distance(at);
            if (d > reach) continue;
            double impact = 1 - d / reach;
            e.damage((int) ((impact * impact + impact) / 2 * 7 * reach + 1), source);
        }
        if (breakBlocks) {
            int r = (int) Math.ceil(power);
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > power * power) continue;
                        Block b = getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                        if (!b.getType().isAir() && b.getType().getHardness() >= 0) b.setType(Material.AIR);
                    }
        }
        return true;
    }

    /** Stand-in: one server tick for every entity here (the server calls it each tick). */
    public void tick() {
        for (Entity e : entities) e.tick();
    }

    /** Particles are only drawn by clients; the stand-in has none to draw. */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {}

    @Override public String toString() { return "World{name=" + name + "}"; }
}
