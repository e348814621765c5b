// Stand-in for Minecraft's ItemStack: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** A count of one item type. */
public final class ItemStack {
    private static final Set<String> SMALL_WORDS = Set.of("of", "the", "and", "on", "a");
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Rarity getRarity() {
        return item.rarity();
    }

    public ItemUseAnimation getUseAnimation() {
        return item.useAnimation();
    }

    public Holder<Item> typeHolder() {
        return item.builtInRegistryHolder();
    }

    /**
     * The English name made from the registry path: "minecraft:diamond_sword" gives "Diamond Sword",
     * "minecraft:totem_of_undying" gives "Totem of Undying".
     */
    public Component getHoverName() {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        StringBuilder name = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
                if (SMALL_WORDS.contains(word)) {
                    name.append(word);
                    continue;
                }
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return count + " " + BuiltInRegistries.ITEM.getKey(item);
    }
}
