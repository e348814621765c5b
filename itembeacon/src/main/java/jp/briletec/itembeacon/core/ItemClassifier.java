/*
 * Maps an ItemFacts to one ItemCategory by testing categories in a fixed priority order, and the
 * first match wins. Each category is matched by an explicit trait, by well-known registry paths or
 * suffixes, or by tag segments. ItemFacts.category calls into it, and it reads only the path,
 * traits and tags of that object.
 */
package jp.briletec.itembeacon.core;

import java.util.Set;

/** Loader-independent category classification from stable registry facts. */
public final class ItemClassifier {
    /**
     * Whole-path matches. The paths are compared exactly, without a namespace.
     */
    private static final Set<String> POTION_PATHS = Set.of(
            "potion", "splash_potion", "lingering_potion", "tipped_arrow"
    );
    private static final Set<String> RAW_ORE_PATHS = Set.of(
            "raw_iron", "raw_gold", "raw_copper"
    );
    private static final Set<String> REDSTONE_PATHS = Set.of(
            "redstone", "redstone_torch", "redstone_wall_torch", "repeater",
            "comparator", "observer", "target", "lever", "tripwire_hook",
            "daylight_detector", "piston", "sticky_piston", "dispenser",
            "dropper", "hopper"
    );

    private ItemClassifier() {
    }

    /**
     * Order decides conflicts. For example, an item carrying both the ORE trait and a "_sword"
     * path is classified as ORE, because ORE is checked before WEAPON.
     */
    public static ItemCategory classify(ItemFacts facts) {
        if (facts == null) {
            return ItemCategory.OTHER;
        }
        String path = facts.registryPath();
        // Spawn eggs are tested first. For example, "minecraft:zombie_spawn_egg" has path
        // "zombie_spawn_egg" and matches on its suffix.
        if (facts.hasTrait(ItemTrait.SPAWN_EGG) || path.endsWith("_spawn_egg")
                || tagMatches(facts, "spawn_egg")) {
            return ItemCategory.SPAWN_EGG;
        }
        if (facts.hasTrait(ItemTrait.ENCHANTED_BOOK) || path.equals("enchanted_book")
                || tagMatches(facts, "enchantable/book")) {
            return ItemCategory.ENCHANTED_BOOK;
        }
        if (facts.hasTrait(ItemTrait.POTION) || POTION_PATHS.contains(path)
                || tagMatches(facts, "potion")) {
            return ItemCategory.POTION;
        }
        if (facts.hasTrait(ItemTrait.ORE) || path.endsWith("_ore") || RAW_ORE_PATHS.contains(path)
                || tagMatches(facts, "ores")) {
            return ItemCategory.ORE;
        }
        if (facts.hasTrait(ItemTrait.REDSTONE) || REDSTONE_PATHS.contains(path)
                || tagMatches(facts, "redstone")) {
            return ItemCategory.REDSTONE;
        }
        if (facts.hasTrait(ItemTrait.WEAPON) || hasAnySuffix(path, "_sword", "_bow",
                "_crossbow", "_trident", "_mace") || tagMatches(facts, "weapon")) {
            return ItemCategory.WEAPON;
        }
        if (facts.hasTrait(ItemTrait.ARMOR) || hasAnySuffix(path, "_helmet", "_chestplate",
                "_leggings", "_boots") || path.equals("elytra") || path.equals("shield")
                || tagMatches(facts, "armor")) {
            return ItemCategory.ARMOR;
        }
        if (facts.hasTrait(ItemTrait.TOOL) || hasAnySuffix(path, "_pickaxe", "_axe",
                "_shovel", "_hoe") || Set.of("shears", "fishing_rod", "flint_and_steel",
                "brush").contains(path) || tagMatches(facts, "tool")) {
            return ItemCategory.TOOL;
        }
        // FOOD, CREATIVE_ONLY and BLOCK have no path rules and match only on a trait or tag.
        if (facts.hasTrait(ItemTrait.FOOD) || tagMatches(facts, "food")) {
            return ItemCategory.FOOD;
        }
        if (facts.hasTrait(ItemTrait.CREATIVE_ONLY) || tagMatches(facts, "creative_only")) {
            return ItemCategory.CREATIVE_ONLY;
        }
        if (facts.hasTrait(ItemTrait.BLOCK) || tagMatches(facts, "blocks")) {
            return ItemCategory.BLOCK;
        }
        return ItemCategory.OTHER;
    }

    /**
     * The value is prefixed with "_" so that a suffix also matches a whole path. For example,
     * "trident" becomes "_trident" and matches "_trident".
     */
    private static boolean hasAnySuffix(String value, String... suffixes) {
        for (String suffix : suffixes) {
            // "_bow" also matches the bare path "bow".
            if (("_" + value).endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the token only as a whole namespace-path or slash-delimited segment sequence. For
     * example, "c:armor/helmets" matches "armor" through ":armor/", "minecraft:enchantable/book"
     * matches "enchantable/book", and "c:redstones" does not match "redstone".
     */
    private static boolean tagMatches(ItemFacts facts, String token) {
        for (String tag : facts.tags()) {
            if (tag.equals(token) || tag.endsWith(":" + token)
                    || tag.contains(":" + token + "/")
                    || tag.endsWith("/" + token) || tag.contains("/" + token + "/")) {
                return true;
            }
        }
        return false;
    }
}
