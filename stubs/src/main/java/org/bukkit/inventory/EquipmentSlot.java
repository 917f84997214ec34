// Stand-in for the Paper API type org.bukkit.inventory.EquipmentSlot (GalteVik's stand-in server, not Paper).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
