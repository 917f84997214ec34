// Stand-in for the WorldEdit API type com.sk89q.worldedit.IncompleteRegionException (GalteVik's stand-in server, not WorldEdit).
package com.sk89q.worldedit;

/** Thrown when a session has no complete selection in the asked world. */
public class IncompleteRegionException extends Exception {
    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
