// Stand-in for the Paper API type org.bukkit.block.BlockState (GalteVik's stand-in server, not Paper).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A copy of a block's type (and, in subclasses, tile data) taken at one moment. */
public class BlockState {
    protected final Block block;
    private Material type;

    public BlockState(Block block, Material type) { this.block = block; this.type = type; }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public BlockData getBlockData() { return type.createBlockData(); }

    /** Stand-in: a fresh copy of this state for the same block. */
    public BlockState copy() { return new BlockState(block, type); }

    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }

    /** Writes this state to the block: false when the block's type changed meanwhile and force is off. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type, applyPhysics);
        }
        if (type.isTileEntity()) block.tile(copy());
        return true;
    }
}
