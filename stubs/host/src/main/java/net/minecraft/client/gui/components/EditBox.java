// Stand-in for Minecraft's EditBox: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One line of text with a cursor. The message is the box's label; the typed text is the value.
 * The responder hears every change of the value, typed or set.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Cut to the maximum length; the cursor goes to the end. */
    public void setValue(String text) {
        // No filter is tested here; the game's setValue drops text that the box's filter refuses.
        String next = text == null ? "" : text;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        cursor = next.length();
        change(next);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = Math.max(0, maxLength);
        if (value.length() > this.maxLength) {
            setValue(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** The cursor goes to the character under the click (6 px each, after a 4 px margin). */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        cursor = (int) Math.max(0, Math.min(value.length(), Math.round((event.x() - getX() - 4) / 6.0)));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !isFocused()) {
            return false;
        }
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    cursor--;
                    change(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            // Home, End, word jumps and the Ctrl shortcuts for select all, copy, cut and paste are
            // not handled here, unlike the game's EditBox, and there is no selection, so Backspace
            // and Delete remove one character.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Control characters and the section sign are refused, as in the game. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        int codepoint = event.codepoint();
        if (!active || !isFocused() || codepoint < 32 || codepoint == 127 || codepoint == '§' || !Character.isValidCodePoint(codepoint)) {
            return false;
        }
        String typed = Character.toString(codepoint);
        if (value.length() + typed.length() <= maxLength) {
            String next = value.substring(0, cursor) + typed + value.substring(cursor);
            cursor += typed.length();
            change(next);
        }
        return true;
    }

    /**
     * Unchanged text is not reported, whereas the game's setValue calls the responder even when
     * the text stays the same.
     */
    private void change(String next) {
        if (next.equals(value)) {
            return;
        }
        value = next;
        if (responder != null) {
            responder.accept(next);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080, false);
        } else {
            graphics.text(font, value, getX() + 4, textY, textColor, true);
        }
    }
}
