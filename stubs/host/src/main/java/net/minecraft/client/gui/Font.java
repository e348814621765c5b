// Stand-in for Minecraft's Font: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.gui;

/** A fixed-width font: every character is 6 px wide and a line is 9 px high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
