package jp.briletec.itembeacon.core;

/** How item rarity should be matched. */
public enum RarityMatchMode {
    /** Apply only when the item's rarity exactly equals the registered profile's rarity. */
    EXACT,

    /** Apply when the item's rarity is equal to or above the registered profile's rarity. */
    AT_LEAST
}
