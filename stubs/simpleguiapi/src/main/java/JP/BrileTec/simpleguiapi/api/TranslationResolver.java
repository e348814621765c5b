// Replaces SimpleGuiAPI's TranslationResolver: only what ItemBeacon calls.
package JP.BrileTec.simpleguiapi.api;

import net.minecraft.network.chat.Component;

/** Turns a translation key into the text the screen shows, such as Component::translatable. */
@FunctionalInterface
public interface TranslationResolver {
    Component translate(String key);
}
