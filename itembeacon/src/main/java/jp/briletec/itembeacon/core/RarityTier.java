/*
 * Orders four rarities by an integer rank and pairs each with a default 0xRRGGBB color.
 */
package jp.briletec.itembeacon.core;

/** Vanilla item rarities in ascending priority. */
public enum RarityTier {
    COMMON(0, 0xFFFFFF), UNCOMMON(1, 0xFFFF00), RARE(2, 0x00FFFF), EPIC(3, 0x8000FF);

    private final int rank;
    private final int defaultRgb;

    RarityTier(int rank, int defaultRgb) {
        this.rank = rank;
        this.defaultRgb = defaultRgb;
    }

    public int rank() { return rank; }
    public int defaultRgb() { return defaultRgb; }
    /**
     * A null minimum counts as COMMON, rank 0, so every tier passes; RARE.isAtLeast(UNCOMMON) is 2
     * >= 1.
     */
    public boolean isAtLeast(RarityTier minimum) { return rank >= (minimum == null ? COMMON : minimum).rank; }
    public static RarityTier orCommon(RarityTier rarity) { return rarity == null ? COMMON : rarity; }
}
