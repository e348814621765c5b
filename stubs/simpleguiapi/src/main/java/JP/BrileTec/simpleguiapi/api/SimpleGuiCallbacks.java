// Replaces SimpleGuiAPI's SimpleGuiCallbacks: only what ItemBeacon calls.
package JP.BrileTec.simpleguiapi.api;

import java.util.Objects;

/** What the Apply, Reset and Cancel buttons run. */
public record SimpleGuiCallbacks(Runnable apply, Runnable reset, Runnable cancel) {
    public static SimpleGuiCallbacks of(Runnable apply, Runnable reset, Runnable cancel) {
        return new SimpleGuiCallbacks(Objects.requireNonNull(apply, "apply"), Objects.requireNonNull(reset, "reset"),
                Objects.requireNonNull(cancel, "cancel"));
    }
}
