// Stand-in for Minecraft's Component: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.network.chat;

/**
 * A piece of text. Translatable text is resolved when getString() is called, from every
 * assets/<namespace>/lang/en_us.json on the class path; a missing key shows as the key itself.
 */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "" : text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** Arguments fill the pattern through String.format; Component arguments as their text. */
    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(null, key, arguments == null ? new Object[0] : arguments.clone());
    }
}
