// Stand-in for the WorldEdit API type com.sk89q.worldedit.math.BlockVector2 (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.math;

/** An immutable column position (x, z). */
public record BlockVector2(int x, int z) {
    public static BlockVector2 at(int x, int z) {
        return new BlockVector2(x, z);
    }
}
