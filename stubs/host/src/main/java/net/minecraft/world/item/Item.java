// Stand-in for Minecraft's Item: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/** An item type with a rarity, a use animation and its tags. */
public class Item {
    private final Rarity rarity;
    private final ItemUseAnimation useAnimation;
    private final Holder<Item> holder;

    public Item(Properties properties) {
        this.rarity = properties.rarity;
        this.useAnimation = properties.useAnimation;
        this.holder = new Holder<>(this, properties.tags);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Holder<Item> builtInRegistryHolder() {
        return holder;
    }

    Rarity rarity() {
        return rarity;
    }

    ItemUseAnimation useAnimation() {
        return useAnimation;
    }

    public static class Properties {
        private Rarity rarity = Rarity.COMMON;
        private ItemUseAnimation useAnimation = ItemUseAnimation.NONE;
        private final Set<TagKey<Item>> tags = new LinkedHashSet<>();

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /** Makes the item food: it is eaten. */
        public Properties food() {
            return useAnimation(ItemUseAnimation.EAT);
        }

        public Properties useAnimation(ItemUseAnimation useAnimation) {
            this.useAnimation = useAnimation;
            return this;
        }

        /** Binds the item to a tag such as "c:ores". */
        public Properties tag(String id) {
            Identifier location = Identifier.tryParse(id);
            if (location == null) {
                throw new IllegalArgumentException("Invalid tag id: " + id);
            }
            tags.add(new TagKey<>(location));
            return this;
        }
    }
}
