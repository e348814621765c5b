/*
 * Checks how ConditionMatcher decides whether an item's facts meet the configured display
 * condition: rarity tier, stack count, item category or a user's selection. It also checks how
 * resolveRgb picks the item's colour. Each test starts from a fresh ItemBeaconConfig.defaults()
 * and then changes its public fields directly. Within a test the same config is changed again
 * between assertions, so each check depends on the settings made before it.
 */
package jp.briletec.itembeacon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConditionMatcherTest {
    /**
     * Sets only the id, rarity and count; every other fact is left as the builder provides it.
     */
    private static ItemFacts item(String id, RarityTier rarity, int count) {
        return ItemFacts.builder(id).rarity(rarity).count(count).build();
    }

    @Test
    void rarityMatchesExactlyOrAtLeastAndColoursByTier() {
        ItemBeaconConfig config = ItemBeaconConfig.defaults();
        // RARE is the threshold for both modes: AT_LEAST accepts RARE and EPIC but not UNCOMMON,
        // while EXACT accepts RARE alone.
        config.rarity.tier = RarityTier.RARE;
        // EPIC's tier colour is set here so that the last assertion can show it beating the item's
        // own colour.
        config.rarity.setColor(RarityTier.EPIC, 0x112233);
        ItemFacts rare = item("minecraft:trident", RarityTier.RARE, 1);
        ItemFacts epic = item("minecraft:dragon_egg", RarityTier.EPIC, 1);

        config.rarity.matchMode = RarityMatchMode.AT_LEAST;
        assertTrue(ConditionMatcher.matches(rare, config));
        assertTrue(ConditionMatcher.matches(epic, config));
        assertFalse(ConditionMatcher.matches(item("minecraft:apple", RarityTier.UNCOMMON, 1), config));
        // Reusing the same config, the only change from AT_LEAST to EXACT is that the epic item
        // stops matching.
        config.rarity.matchMode = RarityMatchMode.EXACT;
        assertTrue(ConditionMatcher.matches(rare, config));
        assertFalse(ConditionMatcher.matches(epic, config));

        // The tier's colour wins over a colour set for the item itself.
        config.setColor("minecraft:dragon_egg", 0xABCDEF);
        assertEquals(0x112233, ConditionMatcher.resolveRgb(epic, config));
    }

    @Test
    void countModesCompareAtTheirEdges() {
        ItemBeaconConfig config = ItemBeaconConfig.defaults();
        config.displayCondition = DisplayCondition.COUNT;
        // EXACT, AT_LEAST and AT_MOST compare against value 16, and RANGE uses minimum 2 to
        // maximum 5; the counts sit just around each edge (1/2 and 5/6 for the range, 15/16/17 for
        // the value).
        config.count.value = 16;
        config.count.minimum = 2;
        config.count.maximum = 5;
        int[] counts = {1, 2, 5, 6, 15, 16, 17};
        // EXACT accepts only 16.
        assertMatches(config, CountMode.EXACT, counts, false, false, false, false, false, true, false);
        assertMatches(config, CountMode.AT_LEAST, counts, false, false, false, false, false, true, true);
        // AT_MOST is inclusive: every count up to 16 matches and 17 fails.
        assertMatches(config, CountMode.AT_MOST, counts, true, true, true, true, true, true, false);
        // RANGE is inclusive at both ends: 2 and 5 match, while 1 and 6 fall outside.
        assertMatches(config, CountMode.RANGE, counts, false, true, true, false, false, false, false);
    }

    /**
     * Overwrites the shared config's count mode on each call, and expected[i] pairs with
     * counts[i], so both arrays must be the same length; the failure message names the mode and
     * count so a failing edge can be identified.
     */
    private static void assertMatches(ItemBeaconConfig config, CountMode mode, int[] counts, boolean... expected) {
        config.count.mode = mode;
        for (int i = 0; i < counts.length; i++) {
            // Only the count changes between calls; id and rarity stay fixed.
            assertEquals(expected[i], ConditionMatcher.matches(item("minecraft:stone", RarityTier.COMMON, counts[i]), config),
                    mode + " with count " + counts[i]);
        }
    }

    @Test
    void itemTypeAndUserSpecifiedUseTheItemsOwnColour() {
        ItemBeaconConfig config = ItemBeaconConfig.defaults();
        // Only the sword has its own colour, so the stick falls back to DEFAULT_RGB.
        config.setColor("minecraft:diamond_sword", 0x123456);
        ItemFacts sword = item("minecraft:diamond_sword", RarityTier.COMMON, 1);
        ItemFacts stick = item("minecraft:stick", RarityTier.COMMON, 1);

        config.displayCondition = DisplayCondition.ITEM_TYPE;
        // WEAPON accepts both the sword and the bow but not the stick.
        config.itemType.category = ItemCategory.WEAPON;
        assertTrue(ConditionMatcher.matches(sword, config));
        assertFalse(ConditionMatcher.matches(stick, config));
        assertTrue(ConditionMatcher.matches(item("minecraft:bow", RarityTier.COMMON, 1), config));
        // Under ITEM_TYPE the item's own colour is used, unlike the rarity case, where the tier
        // colour wins.
        assertEquals(0x123456, ConditionMatcher.resolveRgb(sword, config));
        assertEquals(ItemBeaconConfig.DEFAULT_RGB, ConditionMatcher.resolveRgb(stick, config));

        config.displayCondition = DisplayCondition.USER_SPECIFIED;
        // The selection is made with a mixed-case id, yet the test expects it to match the
        // lowercase item id.
        config.setItemSelected("Minecraft:Stick", true);
        assertTrue(ConditionMatcher.matches(stick, config));
        // A colour entry does not count as a selection, so the sword is not picked under
        // USER_SPECIFIED.
        assertFalse(ConditionMatcher.matches(sword, config));
    }
}
