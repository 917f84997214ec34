// Stand-in for the Paper API type org.bukkit.event.block.Action (GalteVik's stand-in server, not Paper).
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR, PHYSICAL
}
