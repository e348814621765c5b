/*
 * Fixed set of categories that ItemClassifier assigns and ItemTypeSettings filters on.
 */
package jp.briletec.itembeacon.core;

public enum ItemCategory {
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
    CREATIVE_ONLY,
    OTHER
}
