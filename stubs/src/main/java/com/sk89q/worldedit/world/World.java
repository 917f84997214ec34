// Stand-in for the WorldEdit API type com.sk89q.worldedit.world.World (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit.world;

/** WorldEdit's view of a server world, known by its name. */
public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
