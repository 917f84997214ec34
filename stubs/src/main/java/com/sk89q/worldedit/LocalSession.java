// Stand-in for the WorldEdit API type com.sk89q.worldedit.LocalSession (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

/** One player's WorldEdit session: the current selection (in the world the region names), or none. */
public class LocalSession {
    Region selection;

    /** The selection, if there is one in that world. */
    public Region getSelection(World world) throws IncompleteRegionException {
        if (selection == null || !selection.getWorld().getName().equals(world.getName())) {
            throw new IncompleteRegionException();
        }
        return selection;
    }

    /** Stand-in: the console's select line sets it. */
    public void select(Region region) {
        selection = region;
    }
}
