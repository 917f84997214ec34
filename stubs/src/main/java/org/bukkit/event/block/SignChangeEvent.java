// Stand-in for the Paper API type org.bukkit.event.block.SignChangeEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player writes a sign's side; the lines (changeable by listeners) go onto the sign unless cancelled. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Player player;
    private final List<Component> lines;
    private final Side side;

    public SignChangeEvent(Block block, Player player, List<Component> lines, Side side) {
        super(block);
        this.player = player;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    public Side getSide() { return side; }
}
