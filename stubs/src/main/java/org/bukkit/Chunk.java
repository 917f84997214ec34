// Stand-in for the Paper API type org.bukkit.Chunk (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** A loaded 16x16 column: holds the blocks that were looked at or changed; the rest is the world's terrain. */
public class Chunk {
    private final World world;
    private final int x, z;
    private final Map<Long, Block> blocks = new ConcurrentHashMap<>();

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    private static long key(int bx, int y, int bz) { return ((long) y << 8) | ((bx & 15) << 4) | (bz & 15); }

    /** Stand-in: the block at world coordinates inside this chunk. */
    public Block block(int bx, int y, int bz) {
        return blocks.computeIfAbsent(key(bx, y, bz), k -> new Block(world, bx, y, bz, world.generated(bx, y, bz)));
    }

    /** Stand-in: the type at local coordinates without making a Block. */
    public Material typeAt(int lx, int y, int lz) {
        Block b = blocks.get(key(lx, y, lz));
        return b != null ? b.getType() : world.generated((x << 4) + lx, y, (z << 4) + lz);
    }

    /** Stand-in: the highest non-air block at local coordinates (the minimum height if none). */
    public int highestY(int lx, int lz) {
        for (int y = world.getMaxHeight() - 1; y > world.getMinHeight(); y--)
            if (!typeAt(lx, y, lz).isAir()) return y;
        return world.getMinHeight();
    }

    public Block getBlock(int lx, int y, int lz) { return block((x << 4) + lx, y, (z << 4) + lz); }

    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }

    /** The states of the tile-entity blocks (signs, chests, hoppers...) in this chunk. */
    public BlockState[] getTileEntities(boolean useSnapshot) {
        List<BlockState> out = new ArrayList<>();
        for (Block b : blocks.values()) if (b.getType().isTileEntity()) out.add(b.getState(useSnapshot));
        return out.toArray(new BlockState[0]);
    }

    public BlockState[] getTileEntities() { return getTileEntities(true); }

    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) {
        return new ChunkSnapshot(this);
    }

    public ChunkSnapshot getChunkSnapshot() { return getChunkSnapshot(true, false, false); }

    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
