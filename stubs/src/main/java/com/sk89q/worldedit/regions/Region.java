// Stand-in for the WorldEdit API type com.sk89q.worldedit.regions.Region (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

/** A selected area in one world. */
public interface Region {
    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    World getWorld();
}
