// Stand-in for the Paper API type org.bukkit.ChunkSnapshot (GalteVik's stand-in server, not Paper).
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** A copy of a chunk's block types made on the server thread, safe to read from any thread. */
public class ChunkSnapshot {
    private final int x, z, minY;
    private static final Material[] MATERIALS = Material.values();
    private final short[][][] types; // Material ordinals, [lx][y - minY][lz]
    private final int[][] highest;

    public ChunkSnapshot(Chunk chunk) {
        World w = chunk.getWorld();
        x = chunk.getX();
        z = chunk.getZ();
        minY = w.getMinHeight();
        int h = w.getMaxHeight() - minY;
        types = new short[16][h][16];
        highest = new int[16][16];
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                for (int y = 0; y < h; y++) types[lx][y][lz] = (short) chunk.typeAt(lx, y + minY, lz).ordinal();
                highest[lx][lz] = chunk.highestY(lx, lz);
            }
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    public Material getBlockType(int lx, int y, int lz) {
        int i = y - minY;
        return i < 0 || i >= types[lx].length ? Material.VOID_AIR : MATERIALS[types[lx][i][lz]];
    }

    public BlockData getBlockData(int lx, int y, int lz) { return getBlockType(lx, y, lz).createBlockData(); }

    public int getHighestBlockYAt(int lx, int lz) { return highest[lx][lz]; }
}
