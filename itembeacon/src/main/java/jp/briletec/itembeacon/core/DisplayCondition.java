package jp.briletec.itembeacon.core;

/**
 * Which rule decides whether a dropped item gets a beacon. The settings screen cycles through the
 * constants in declaration order, so keep RARITY, the default, first.
 */
public enum DisplayCondition {
    /** Match by rarity tier, exactly or at least, with one colour per tier. */
    RARITY,

    /** Match items of the configured ItemCategory. */
    ITEM_TYPE,

    /** Match by stack count, using the configured CountMode. */
    COUNT,

    /** Match only the registry IDs the user selected. */
    USER_SPECIFIED
}
