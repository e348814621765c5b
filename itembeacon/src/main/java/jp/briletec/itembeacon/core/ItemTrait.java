package jp.briletec.itembeacon.core;

/**
 * High-level item traits used for item-type targeting.
 */
public enum ItemTrait {
    /**
     * Reordering these constants changes their ordinal values.
     */
    WEAPON,
    ARMOR,
    TOOL,
    FOOD,
    BLOCK,
    ORE,
    POTION,
    ENCHANTED_BOOK,
    REDSTONE,
    SPAWN_EGG,
    CREATIVE_ONLY
}
