// Stand-in for the Paper API type org.bukkit.event.block.BlockEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected final Block block;

    public BlockEvent(Block block) { this.block = block; }

    public final Block getBlock() { return block; }
}
