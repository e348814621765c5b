// Replaces SimpleGuiAPI's SimpleGuiTranslations: only what ItemBeacon and the replacement's screen call.
package JP.BrileTec.simpleguiapi.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated text; a key with no translation reads as the key itself. */
public final class SimpleGuiTranslations {
    private SimpleGuiTranslations() {
    }

    public static MutableComponent translate(String key, Object... arguments) {
        return Component.translatable(key, arguments);
    }
}
