// Stand-in for Minecraft's ItemEntity: only what ItemBeacon and the launcher call.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** A dropped item stack, 0.25 blocks wide and high. */
public class ItemEntity extends Entity {
    private ItemStack stack;

    public ItemEntity(double x, double y, double z, ItemStack stack) {
        super(0.25, 0.25, x, y, z);
        this.stack = stack;
    }

    public ItemStack getItem() {
        return stack;
    }

    public void setItem(ItemStack stack) {
        this.stack = stack;
    }
}
