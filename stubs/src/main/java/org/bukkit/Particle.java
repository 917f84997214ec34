// Stand-in for the Paper API type org.bukkit.Particle (GalteVik's stand-in server, not Paper).
package org.bukkit;

public enum Particle { SOUL, SNOWFLAKE, FLAME, SMOKE, EXPLOSION, HEART, CLOUD }
