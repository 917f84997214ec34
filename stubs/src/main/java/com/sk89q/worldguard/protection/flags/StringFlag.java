// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.StringFlag (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags;

/** A flag holding the text as typed. */
public class StringFlag extends Flag<String> {
    public StringFlag(String name) {
        super(name);
    }

    @Override
    public String parseInput(FlagContext context) {
        return context.getUserInput();
    }
}
