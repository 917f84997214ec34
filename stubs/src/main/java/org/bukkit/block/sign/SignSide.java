// Stand-in for the Paper API type org.bukkit.block.sign.SignSide (GalteVik's stand-in server, not Paper).
package org.bukkit.block.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.kyori.adventure.text.Component;

/** One side of a sign: four lines of text. */
public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public List<Component> lines() { return new ArrayList<>(Arrays.asList(lines)); }
    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line; }
}
