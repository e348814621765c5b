// Stand-in for Minecraft's Rarity: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
