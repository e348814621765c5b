// Stand-in for Minecraft's ItemUseAnimation: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

/** What using an item looks like; food eats, potions drink. */
public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK
}
