// Stand-in for the WorldEdit API type com.sk89q.worldedit.math.BlockVector3 (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.math;

/** An immutable block position. */
public record BlockVector3(int x, int y, int z) {
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }
}
