package jp.briletec.itembeacon.core;

/**
 * Decides by the config's DisplayCondition whether an item gets a beacon, and in which colour.
 * Null enum settings act as their sanitize() defaults, so an unsanitized config does not throw.
 */
public final class ConditionMatcher {
    private ConditionMatcher() {}

    public static boolean matches(ItemFacts facts, ItemBeaconConfig config) {
        if (facts == null || config == null) {
            return false;
        }
        return switch (condition(config)) {
            case RARITY -> config.rarity.matchMode == RarityMatchMode.EXACT
                    ? facts.rarity() == RarityTier.orCommon(config.rarity.tier)
                    : facts.rarity().isAtLeast(config.rarity.tier);
            case ITEM_TYPE -> facts.category() == config.itemType.category;
            case COUNT -> countMatches(facts.count(), config.count);
            case USER_SPECIFIED -> config.selectedItemIds != null
                    && config.selectedItemIds.contains(facts.registryId());
        };
    }

    /**
     * RARITY colours by the item's tier; every other condition by the item's own colour, which is
     * ItemBeaconConfig.DEFAULT_RGB when none is set. The result is 24-bit RGB.
     */
    public static int resolveRgb(ItemFacts facts, ItemBeaconConfig config) {
        if (facts == null || config == null) {
            return ItemBeaconConfig.DEFAULT_RGB;
        }
        return condition(config) == DisplayCondition.RARITY
                ? config.rarity.colorFor(facts.rarity())
                : config.colorFor(facts.registryId());
    }

    private static boolean countMatches(int count, ItemBeaconConfig.CountSettings settings) {
        CountMode mode = settings.mode == null ? CountMode.AT_LEAST : settings.mode;
        return switch (mode) {
            case EXACT -> count == settings.value;
            case AT_LEAST -> count >= settings.value;
            case AT_MOST -> count <= settings.value;
            case RANGE -> count >= settings.minimum && count <= settings.maximum;
        };
    }

    private static DisplayCondition condition(ItemBeaconConfig config) {
        return config.displayCondition == null ? DisplayCondition.RARITY : config.displayCondition;
    }
}
