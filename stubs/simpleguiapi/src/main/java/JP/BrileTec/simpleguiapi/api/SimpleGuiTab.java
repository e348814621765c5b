// Replaces SimpleGuiAPI's SimpleGuiTab: only what ItemBeacon calls.
package JP.BrileTec.simpleguiapi.api;

/** A tab of the settings screen; rowGap is the space in pixels between its rows. */
public record SimpleGuiTab(String id, String translationKey, int rowGap) {
    public static SimpleGuiTab of(String id, String translationKey, int rowGap) {
        if (rowGap < 0) {
            throw new IllegalArgumentException("rowGap must not be negative: " + rowGap);
        }
        return new SimpleGuiTab(id, translationKey, rowGap);
    }
}
