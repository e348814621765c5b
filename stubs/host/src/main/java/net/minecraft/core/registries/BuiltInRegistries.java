// Stand-in for Minecraft's BuiltInRegistries: only what ItemBeacon and the launcher call.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedMappedRegistry<Item> ITEM =
            new DefaultedMappedRegistry<>(Identifier.fromNamespaceAndPath("minecraft", "air"));

    static {
        // Filling the item registry here means any first use of ITEM sees every item.
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
