// Stand-in for Minecraft's GuiGraphicsExtractor: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Nothing is drawn: the text asked for is recorded, one entry per call, and shapes are ignored. */
public class GuiGraphicsExtractor {
    private final List<String> drawnText = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text == null ? "" : text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        text(font, text, x, y, color, shadow);
    }

    public void fill(int left, int top, int right, int bottom, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void verticalLine(int x, int top, int bottom, int color) {
    }

    public void horizontalLine(int left, int right, int y, int color) {
    }

    public void enableScissor(int left, int top, int right, int bottom) {
    }

    public void disableScissor() {
    }

    /** The text drawn so far, in drawing order. */
    public List<String> drawnText() {
        return List.copyOf(drawnText);
    }
}
