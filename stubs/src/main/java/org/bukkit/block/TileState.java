// Stand-in for the Paper API type org.bukkit.block.TileState (GalteVik's stand-in server, not Paper).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** The state of a block with a tile entity (chest, hopper, sign...): it keeps persistent data. */
public class TileState extends BlockState implements PersistentDataHolder {
    protected final PersistentDataContainer data = new PersistentDataContainer();

    public TileState(Block block, Material type) { super(block, type); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public BlockState copy() {
        TileState c = new TileState(block, getType());
        data.copyTo(c.data, true);
        return c;
    }
}
