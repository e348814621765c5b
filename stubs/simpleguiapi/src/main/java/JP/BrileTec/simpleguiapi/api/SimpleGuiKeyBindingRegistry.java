// Replaces SimpleGuiAPI's SimpleGuiKeyBindingRegistry: only what ItemBeacon and the options mixin call.
package JP.BrileTec.simpleguiapi.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Key mappings a mod adds; the options mixin puts them into the game's key list. */
public final class SimpleGuiKeyBindingRegistry {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private SimpleGuiKeyBindingRegistry() {
    }

    /** A mapping registered twice is kept once. */
    public static synchronized KeyMapping register(KeyMapping mapping) {
        if (!MAPPINGS.contains(mapping)) {
            MAPPINGS.add(mapping);
        }
        return mapping;
    }

    public static synchronized List<KeyMapping> registered() {
        return List.copyOf(MAPPINGS);
    }
}
