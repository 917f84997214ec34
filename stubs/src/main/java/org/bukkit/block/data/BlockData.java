// Stand-in for the Paper API type org.bukkit.block.data.BlockData (GalteVik's stand-in server, not Paper).
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Color getMapColor() { return Color.fromRGB(material.mapColorRgb()); }
    public String getAsString() { return material.getKey().toString(); }
    @Override public BlockData clone() { return new BlockData(material); }
}
