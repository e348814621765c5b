// Stand-in for Minecraft's BlockItem: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

/** The item form of a block. */
public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }
}
