// Stand-in for the Paper API type org.bukkit.block.sign.Side (GalteVik's stand-in server, not Paper).
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
