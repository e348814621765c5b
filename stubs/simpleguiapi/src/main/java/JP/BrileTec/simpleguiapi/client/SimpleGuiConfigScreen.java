// Replaces SimpleGuiAPI's SimpleGuiConfigScreen: only what ItemBeacon and the stand-in game call.
package JP.BrileTec.simpleguiapi.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ButtonControl;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ColorSetting;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.Entry;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.ItemListEntry;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.KeyBindSetting;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition.SettingEntry;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A tabbed settings screen built from a definition. Layout, top to bottom: the title, a button per
 * tab (the current one inactive), the current tab's header buttons and, when it lists items, a
 * search box; then the rows, scrolled by the mouse wheel; then Reset, Apply and Cancel.
 *
 * <p>Every row draws its label as text. Its button reads "label: value": a left click (or Enter,
 * Right) steps forward, a right click (or Left) steps back, Up and Down take a large step. A colour
 * row has a box taking six hex digits instead; a key row's button waits for the next key (Escape
 * gives up); an item row has a select button and a colour box.
 */
public class SimpleGuiConfigScreen extends Screen {
    private static final int TAB_Y = 22;
    private static final int HEADER_Y = 48;
    private static final int LIST_TOP = 74;
    private static final int ROW_HEIGHT = 20;
    private static final int LABEL_X = 20;
    private static final int INVALID_COLOR = 0xFFFF7070;
    private static final int VALID_COLOR = 0xFFE0E0E0;

    private final Screen parent;
    private final SimpleGuiDefinition definition;
    private final TranslationResolver translations;
    private final List<Runnable> refreshers = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private String tabId;
    private int scroll;
    private String search = "";
    private EditBox searchBox;
    private KeyBindSetting capturing;
    private int shownRows;
    private int totalRows;

    public SimpleGuiConfigScreen(Screen parent, SimpleGuiDefinition definition, TranslationResolver translations) {
        super(translations.translate(definition.titleKey()));
        this.parent = parent;
        this.definition = definition;
        this.translations = translations;
        this.tabId = definition.tabs().isEmpty() ? "" : definition.tabs().getFirst().id();
    }

    /** Takes the tab, scroll position and search text of the screen this one replaces. */
    public void inheritViewState(SimpleGuiConfigScreen previous) {
        if (definition.tabs().stream().anyMatch(tab -> tab.id().equals(previous.tabId))) {
            tabId = previous.tabId;
        }
        scroll = previous.scroll;
        search = previous.search;
        if (minecraft != null) {
            init(width, height);
        }
    }

    @Override
    protected void init() {
        refreshers.clear();
        labels.clear();
        SimpleGuiTab tab = currentTab();
        addTabButtons();
        List<Entry> rows = new ArrayList<>();
        boolean listsItems = false;
        for (Entry entry : definition.entries()) {
            if (entry.tabId().equals(tabId)) {
                boolean item = entry instanceof ItemListEntry;
                listsItems |= item;
                if (!item || ((ItemListEntry) entry).matches(search)) {
                    rows.add(entry);
                }
            }
        }
        addHeader(listsItems);

        int pitch = ROW_HEIGHT + (tab == null ? 4 : tab.rowGap());
        int capacity = Math.max(1, (height - 36 - LIST_TOP) / pitch);
        totalRows = rows.size();
        scroll = Math.max(0, Math.min(scroll, totalRows - capacity));
        shownRows = Math.min(capacity, totalRows - scroll);
        for (int index = 0; index < shownRows; index++) {
            addRow(rows.get(scroll + index), LIST_TOP + index * pitch);
        }

        int x = (width - 308) / 2;
        int y = height - 28;
        addRenderableWidget(Button.builder(translations.translate(definition.resetButtonKey()), button -> reset())
                .bounds(x, y, 100, 20).build());
        addRenderableWidget(Button.builder(SimpleGuiTranslations.translate("simpleguiapi.button.apply"), button -> apply())
                .bounds(x + 104, y, 100, 20).build());
        addRenderableWidget(Button.builder(SimpleGuiTranslations.translate("simpleguiapi.button.cancel"), button -> cancel())
                .bounds(x + 208, y, 100, 20).build());
        refresh();
    }

    private SimpleGuiTab currentTab() {
        return definition.tabs().stream().filter(tab -> tab.id().equals(tabId)).findFirst().orElse(null);
    }

    private void addTabButtons() {
        List<SimpleGuiTab> tabs = definition.tabs();
        if (tabs.isEmpty()) {
            return;
        }
        int tabWidth = Math.min(120, (width - 20 - 2 * (tabs.size() - 1)) / tabs.size());
        int x = (width - (tabs.size() * (tabWidth + 2) - 2)) / 2;
        for (SimpleGuiTab tab : tabs) {
            Button button = addRenderableWidget(Button.builder(translations.translate(tab.translationKey()), pressed -> selectTab(tab.id()))
                    .bounds(x, TAB_Y, tabWidth, 20).build());
            button.active = !tab.id().equals(tabId);
            x += tabWidth + 2;
        }
    }

    private void addHeader(boolean listsItems) {
        int x = 10;
        for (ButtonControl control : definition.controls()) {
            if (!control.tabId().equals(tabId)) {
                continue;
            }
            Component label = control.label().get();
            int buttonWidth = font.width(label.getString()) + 2 * control.padding();
            Button button = addRenderableWidget(Button.builder(label, pressed -> {
                control.action().run();
                refresh();
            }).bounds(x, HEADER_Y, buttonWidth, 20).build());
            refreshers.add(() -> button.setMessage(control.label().get()));
            x += buttonWidth + 4;
        }
        if (listsItems) {
            if (searchBox == null) {
                // Made once, so its text and focus survive the rebuild each typed character causes.
                searchBox = new EditBox(font, width - 210, HEADER_Y, 200, 20, SimpleGuiTranslations.translate("simpleguiapi.search"));
                searchBox.setMaxLength(64);
                searchBox.setHint(SimpleGuiTranslations.translate("simpleguiapi.search"));
                searchBox.setValue(search);
                searchBox.setResponder(text -> {
                    search = text;
                    scroll = 0;
                    rebuild();
                });
            }
            addRenderableWidget(searchBox);
        }
    }

    private void addRow(Entry entry, int y) {
        int x = width / 2;
        if (entry instanceof ItemListEntry item) {
            labels.add(new Label(item.name(), y + 1, 0xFFFFFFFF));
            labels.add(new Label(item.detail(), y + 11, 0xFFA0A0A0));
            RowButton toggle = addRenderableWidget(new RowButton(x, y, 150, entry, (forward, large) -> item.toggleSelected()));
            refreshers.add(() -> toggle.setMessage(Component.empty().append(item.name()).append(Component.literal(": "))
                    .append(item.valueText(translations, definition, false))));
            addColorBox(x + 154, y, item.name(), item::color, item::setColor);
            return;
        }
        Component label = translations.translate(entry.translationKey());
        labels.add(new Label(label, y + 6, 0xFFFFFFFF));
        if (entry instanceof ColorSetting color) {
            addColorBox(x, y, label, color::color, color::setColor);
        } else if (entry instanceof KeyBindSetting key) {
            addRenderableWidget(new RowButton(x, y, 200, entry, (forward, large) -> capturing = key));
        } else if (entry instanceof SettingEntry setting) {
            addRenderableWidget(new RowButton(x, y, 200, entry, (forward, large) -> {
                if (forward) {
                    setting.increment(large);
                } else {
                    setting.decrement(large);
                }
            }));
        }
    }

    /** A valid colour is applied as it is typed; invalid text turns the box red. */
    private void addColorBox(int x, int y, Component label, IntSupplier getter, IntConsumer setter) {
        EditBox box = addRenderableWidget(new EditBox(font, x, y, 100, 20, label));
        box.setMaxLength(7);
        box.setValue(hex(getter.getAsInt()));
        box.setResponder(text -> {
            int rgb = parseHex(text);
            box.setTextColor(rgb < 0 ? INVALID_COLOR : VALID_COLOR);
            if (rgb >= 0 && rgb != (getter.getAsInt() & 0xFFFFFF)) {
                setter.accept(rgb);
                refresh();
            }
        });
        refreshers.add(() -> {
            if (!box.isFocused() && parseHex(box.getValue()) != (getter.getAsInt() & 0xFFFFFF)) {
                box.setValue(hex(getter.getAsInt()));
            }
        });
    }

    private static String hex(int color) {
        return String.format("%06X", color & 0xFFFFFF);
    }

    /** Six hex digits, optionally after '#'; -1 otherwise. */
    private static int parseHex(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        if (digits.length() != 6) {
            return -1;
        }
        try {
            return Integer.parseInt(digits, 16);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private void selectTab(String id) {
        tabId = id;
        scroll = 0;
        capturing = null;
        rebuild();
    }

    private void rebuild() {
        init(width, height);
    }

    /** Brings every button's text up to date with the values. */
    private void refresh() {
        for (Runnable refresher : List.copyOf(refreshers)) {
            refresher.run();
        }
    }

    /** Key rows go back to their default keys, then the reset callback runs. */
    private void reset() {
        capturing = null;
        for (Entry entry : definition.entries()) {
            if (entry instanceof KeyBindSetting key) {
                key.mapping().setKey(key.mapping().getDefaultKey());
            }
        }
        definition.callbacks().reset().run();
        refresh();
    }

    private void apply() {
        definition.callbacks().apply().run();
        SimpleGuiMinecraftCompat.setScreen(minecraft, parent);
    }

    private void cancel() {
        definition.callbacks().cancel().run();
        SimpleGuiMinecraftCompat.setScreen(minecraft, parent);
    }

    /** Escape cancels. */
    @Override
    public void onClose() {
        cancel();
    }

    /** While a key row waits, the next key binds it; Escape gives up. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (capturing != null) {
            if (event.key() != InputConstants.KEY_ESCAPE) {
                capturing.mapping().setKey(InputConstants.Type.KEYSYM.getOrCreate(event.key()));
            }
            capturing = null;
            refresh();
            return true;
        }
        return super.keyPressed(event);
    }

    /** One row per wheel notch, over the row list. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0 && mouseY >= LIST_TOP && mouseY < height - 36) {
            int previous = scroll;
            scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount));
            if (scroll != previous) {
                rebuild();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        refresh();
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        for (Label label : labels) {
            graphics.text(font, label.text(), LABEL_X, label.y(), label.color(), false);
        }
        if (totalRows > shownRows) {
            graphics.text(font, SimpleGuiTranslations.translate("simpleguiapi.rows", scroll + 1, scroll + shownRows, totalRows),
                    LABEL_X, height - 44, 0xFFA0A0A0, false);
        }
        if (capturing != null) {
            graphics.centeredText(font, translations.translate(definition.keyCaptureHintKey()), width / 2, height - 44, 0xFFFFFF55);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private record Label(Component text, int y, int color) {
    }

    private interface Step {
        void run(boolean forward, boolean largeStep);
    }

    /** A row's value button: its message is "label: value", kept current by refresh(). */
    private final class RowButton extends AbstractButton {
        private final Step step;

        private RowButton(int x, int y, int width, Entry entry, Step step) {
            super(x, y, width, ROW_HEIGHT, Component.empty());
            this.step = step;
            if (!(entry instanceof ItemListEntry)) {
                Component label = translations.translate(entry.translationKey());
                refreshers.add(() -> setMessage(Component.empty().append(label).append(Component.literal(": "))
                        .append(entry.valueText(translations, definition, entry == capturing))));
            }
        }

        @Override
        protected boolean isValidClickButton(int button) {
            return button == 0 || button == 1;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubled) {
            run(event.button() == 0, false);
        }

        @Override
        public void onPress() {
            run(true, false);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            switch (event.key()) {
                case InputConstants.KEY_ENTER, InputConstants.KEY_RIGHT -> run(true, false);
                case InputConstants.KEY_LEFT -> run(false, false);
                case InputConstants.KEY_UP -> run(true, true);
                case InputConstants.KEY_DOWN -> run(false, true);
                default -> {
                    return false;
                }
            }
            return true;
        }

        private void run(boolean forward, boolean largeStep) {
            step.run(forward, largeStep);
            refresh();
        }
    }
}
