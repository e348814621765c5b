/*
 * Lists four particle settings, each fixed to a pair of flags saying whether rising and wisp
 * particles are enabled; OFF disables both.
 */
package jp.briletec.itembeacon.core;

/** Which Beacon particles this item may spawn. */
public enum ParticleMode {
    BOTH(true, true), RISING_ONLY(true, false), WISP_ONLY(false, true), OFF(false, false);

    private final boolean risingEnabled;
    private final boolean wispEnabled;

    ParticleMode(boolean risingEnabled, boolean wispEnabled) {
        this.risingEnabled = risingEnabled;
        this.wispEnabled = wispEnabled;
    }

    public boolean risingEnabled() { return risingEnabled; }
    public boolean wispEnabled() { return wispEnabled; }
}
