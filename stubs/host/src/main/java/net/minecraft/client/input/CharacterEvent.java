// Stand-in for Minecraft's CharacterEvent: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.input;

/** One typed character, as a Unicode code point. */
public record CharacterEvent(int codepoint) {
}
