// Stand-in for the Paper API type org.bukkit.block.Block (GalteVik's stand-in server, not Paper).
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** One block of a stand-in world: its type, and for signs/chests/hoppers the live tile state. */
public class Block {
    private final World world;
    private final int x, y, z;
    private Material type;
    private BlockState tile;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world; this.x = x; this.y = y; this.z = z;
        setType(type);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return type; }
    public BlockData getBlockData() { return type.createBlockData(); }
    public boolean isEmpty() { return type.isAir(); }
    public boolean isLiquid() { return type == Material.WATER || type == Material.LAVA; }
    public boolean isSolid() { return type.isSolid(); }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        this.tile = !type.isTileEntity() ? null : type.name().endsWith("SIGN") ? new Sign(this, type) : new TileState(this, type);
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    public Block getRelative(BlockFace face, int n) { return getRelative(face.getModX() * n, face.getModY() * n, face.getModZ() * n); }

    /** A copy of the block's state; a change shows on the block only after update(). */
    public BlockState getState() { return getState(true); }
    public BlockState getState(boolean useSnapshot) {
        if (tile == null) return new BlockState(this, type);
        return useSnapshot ? tile.copy() : tile;
    }

    /** Stand-in: the live tile state (used by BlockState.update). */
    void tile(BlockState state) { this.tile = state; }

    /** What breaking drops: the block's own item, nothing for air, liquids and non-items. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        return type.isAir() || isLiquid() || !type.isItem() ? List.of() : List.of(new ItemStack(type));
    }

    public boolean breakNaturally() { return breakNaturally(null, false, true); }
    public boolean breakNaturally(ItemStack tool) { return breakNaturally(tool, false, true); }
    public boolean breakNaturally(boolean triggerEffect) { return breakNaturally(null, triggerEffect, true); }

    /** Turns the block into air and drops its item at the block's centre; false when it was air already. */
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience) {
        if (type.isAir()) return false;
        Collection<ItemStack> drops = getDrops(tool);
        setType(Material.AIR);
        for (ItemStack drop : drops) world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), drop);
        return true;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + type + "}"; }
}
