// Stand-in for Minecraft's Items: only what ItemBeacon and the launcher call.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * A small set of vanilla-like items: every rarity and every ItemBeacon category (weapon, armor,
 * tool, food, block, ore, potion, enchanted book, redstone, spawn egg, creative-only, other).
 */
public final class Items {
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(props().tag("minecraft:swords")));
    public static final Item MACE = register("mace", new Item(props().rarity(Rarity.EPIC)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(props().tag("minecraft:pickaxes")));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item(props().tag("minecraft:head_armor")));
    public static final Item ELYTRA = register("elytra", new Item(props().rarity(Rarity.EPIC)));
    public static final Item BREAD = register("bread", new Item(props().food()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(props().food().rarity(Rarity.RARE)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple",
            new Item(props().food().rarity(Rarity.EPIC)));
    public static final Item STONE = register("stone", new BlockItem(props()));
    public static final Item DRAGON_EGG = register("dragon_egg", new BlockItem(props().rarity(Rarity.EPIC)));
    public static final Item IRON_ORE = register("iron_ore",
            new BlockItem(props().tag("c:ores").tag("c:ores/iron").tag("minecraft:iron_ores")));
    public static final Item RAW_GOLD = register("raw_gold", new Item(props().tag("c:raw_materials/gold")));
    public static final Item REDSTONE = register("redstone", new Item(props().tag("c:dusts/redstone")));
    public static final Item REPEATER = register("repeater", new BlockItem(props()));
    public static final Item POTION = register("potion", new Item(props().useAnimation(ItemUseAnimation.DRINK)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(props().rarity(Rarity.UNCOMMON)));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new Item(props().tag("minecraft:spawn_eggs")));
    public static final Item BARRIER = register("barrier", new BlockItem(props().rarity(Rarity.EPIC)));
    public static final Item NETHER_STAR = register("nether_star", new Item(props().rarity(Rarity.UNCOMMON)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(props().rarity(Rarity.UNCOMMON)));
    public static final Item STICK = register("stick", new Item(props()));

    private Items() {
    }

    /** Touching this class runs the registrations above. */
    public static void bootstrap() {
    }

    private static Item.Properties props() {
        return new Item.Properties();
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("minecraft", path), item);
    }
}
