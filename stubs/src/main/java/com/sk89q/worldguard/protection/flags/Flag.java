// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.Flag (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags;

/** A region flag with a name; parses its value of type T from text. */
public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract T parseInput(FlagContext context) throws InvalidFlagFormat;
}
