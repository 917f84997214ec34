// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.InvalidFlagFormat (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags;

/** Thrown when a flag value cannot be parsed. */
public class InvalidFlagFormat extends Exception {
    public InvalidFlagFormat(String message) {
        super(message);
    }
}
