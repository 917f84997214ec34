// Stand-in for the Paper API type org.bukkit.block.Sign (GalteVik's stand-in server, not Paper).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign's state: the four lines of each side and its persistent data. */
public class Sign extends TileState {
    private final SignSide front = new SignSide(), back = new SignSide();

    public Sign(Block block, Material type) { super(block, type); }

    public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }

    @Override public BlockState copy() {
        Sign c = new Sign(block, getType());
        data.copyTo(c.data, true);
        for (int i = 0; i < 4; i++) {
            c.front.line(i, front.line(i));
            c.back.line(i, back.line(i));
        }
        return c;
    }
}
