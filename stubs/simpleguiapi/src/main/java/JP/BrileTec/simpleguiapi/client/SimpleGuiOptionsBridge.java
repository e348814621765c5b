// Replaces SimpleGuiAPI's SimpleGuiOptionsBridge: only what ItemBeacon calls; the options mixin implements it.
package JP.BrileTec.simpleguiapi.client;

/** Added to the game's Options by the mixin. */
public interface SimpleGuiOptionsBridge {
    /** Puts every registered key mapping into options.keyMappings, once each. */
    void simpleguiapi$refreshCustomKeys();
}
