// Stand-in for the Paper API type org.bukkit.Material (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * The block and item types the stand-in knows. Blocks carry their vanilla hardness (negative = unbreakable)
 * and map colour (0 = none); items are not blocks.
 */
public enum Material {
    // blocks: hardness, map colour, tile entity
    AIR(0, 0x000000), CAVE_AIR(0, 0x000000), VOID_AIR(0, 0x000000),
    BEDROCK(-1, 0x707070), STONE(1.5, 0x707070), COBBLESTONE(2, 0x707070), DIRT(0.5, 0x976D4D),
    GRASS_BLOCK(0.6, 0x7FB238), SAND(0.5, 0xF7E9A3), GRAVEL(0.6, 0x707070), WATER(100, 0x4040FF), LAVA(100, 0xFF0000),
    OAK_LOG(2, 0x8F7748), OAK_PLANKS(2, 0x8F7748), OAK_LEAVES(0.2, 0x007C00), GLASS(0.3, 0x000000),
    SNOW_BLOCK(0.2, 0xFFFFFF), ICE(0.5, 0xA0A0FF), OBSIDIAN(50, 0x191919), NETHERRACK(0.4, 0x700200),
    COAL_ORE(3, 0x707070), IRON_ORE(3, 0x707070), DIAMOND_ORE(3, 0x707070),
    TNT(0, 0xFF0000), TORCH(0, 0x000000), LIGHT(-1, 0x000000), BARRIER(-1, 0x000000),
    OAK_SIGN(1, 0x8F7748, true), OAK_WALL_SIGN(1, 0x8F7748, true), CHEST(2.5, 0x8F7748, true),
    HOPPER(3, 0xA7A7A7, true), FURNACE(3.5, 0x707070, true), SPAWNER(5, 0x707070, true),
    // items
    STICK, DIAMOND, IRON_INGOT, NETHERITE_INGOT, CLOCK, BREAD, COOKED_BEEF, BLAZE_ROD,
    WOODEN_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE, DIAMOND_SWORD, NETHERITE_SWORD,
    BOW, ARROW, SNOWBALL, EGG, POTION, SPLASH_POTION, EXPERIENCE_BOTTLE, WRITABLE_BOOK, WRITTEN_BOOK,
    ARMOR_STAND, TRIDENT;

    private final boolean block, tile;
    private final float hardness;
    private final int mapColor;

    Material() { this.block = false; this.tile = false; this.hardness = 0; this.mapColor = 0; }
    Material(double hardness, int mapColor) { this(hardness, mapColor, false); }
    Material(double hardness, int mapColor, boolean tile) {
        this.block = true; this.tile = tile; this.hardness = (float) hardness; this.mapColor = mapColor;
    }

    public boolean isItem() { return this != CAVE_AIR && this != VOID_AIR && this != WATER && this != LAVA && this != OAK_WALL_SIGN; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return block && !isAir() && this != WATER && this != LAVA && this != TORCH && this != LIGHT; }
    public float getHardness() { return hardness; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
    public int getMaxStackSize() { return block || this == ARROW || this == STICK || this == DIAMOND ? 64 : this == SNOWBALL || this == EGG ? 16 : 1; }

    /** Stand-in: whether the block keeps a tile entity (signs, chests, hoppers...). */
    public boolean isTileEntity() { return tile; }
    /** Stand-in: the block's map colour as RGB. */
    public int mapColorRgb() { return mapColor; }

    public BlockData createBlockData() { return new BlockData(this); }

    /** "stone", "minecraft:stone" or "STONE"; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
