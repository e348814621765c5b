// Replaces SimpleGuiAPI's SimpleGuiDefinition: only what ItemBeacon and the replacement's screen call.
package JP.BrileTec.simpleguiapi.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * What a settings screen shows: its tabs, the buttons in each tab's header, the rows, the keys
 * of the library's own labels and the callbacks. Entries read and write their values only
 * through the getters and setters they were given.
 */
public final class SimpleGuiDefinition {
    private final String titleKey;
    private final List<SimpleGuiTab> tabs;
    private final List<ButtonControl> controls;
    private final List<Entry> entries;
    private final String resetButtonKey;
    private final String keyCaptureHintKey;
    private final String onValueKey;
    private final String offValueKey;
    private final String pressKeyValueKey;
    private final SimpleGuiCallbacks callbacks;

    private SimpleGuiDefinition(Builder builder) {
        this.titleKey = builder.titleKey;
        this.tabs = List.copyOf(builder.tabs);
        this.controls = List.copyOf(builder.controls);
        this.entries = List.copyOf(builder.entries);
        this.resetButtonKey = builder.resetButtonKey;
        this.keyCaptureHintKey = builder.keyCaptureHintKey;
        this.onValueKey = builder.onValueKey;
        this.offValueKey = builder.offValueKey;
        this.pressKeyValueKey = builder.pressKeyValueKey;
        this.callbacks = builder.callbacks;
    }

    public static Builder builder(String titleKey) {
        return new Builder(titleKey);
    }

    public String titleKey() {
        return titleKey;
    }

    public List<SimpleGuiTab> tabs() {
        return tabs;
    }

    public List<ButtonControl> controls() {
        return controls;
    }

    public List<Entry> entries() {
        return entries;
    }

    public String resetButtonKey() {
        return resetButtonKey;
    }

    public String keyCaptureHintKey() {
        return keyCaptureHintKey;
    }

    public String onValueKey() {
        return onValueKey;
    }

    public String offValueKey() {
        return offValueKey;
    }

    public String pressKeyValueKey() {
        return pressKeyValueKey;
    }

    public SimpleGuiCallbacks callbacks() {
        return callbacks;
    }

    /** Label keys not set fall back to the library's own. */
    public static final class Builder {
        private final String titleKey;
        private final List<SimpleGuiTab> tabs = new ArrayList<>();
        private final List<ButtonControl> controls = new ArrayList<>();
        private final List<Entry> entries = new ArrayList<>();
        private String resetButtonKey = "simpleguiapi.button.reset";
        private String keyCaptureHintKey = "simpleguiapi.hint.key_capture";
        private String onValueKey = "simpleguiapi.value.on";
        private String offValueKey = "simpleguiapi.value.off";
        private String pressKeyValueKey = "simpleguiapi.value.press_key";
        private SimpleGuiCallbacks callbacks = SimpleGuiCallbacks.of(() -> { }, () -> { }, () -> { });

        private Builder(String titleKey) {
            this.titleKey = titleKey;
        }

        public Builder addTab(SimpleGuiTab tab) {
            tabs.add(tab);
            return this;
        }

        public Builder addControl(ButtonControl control) {
            controls.add(control);
            return this;
        }

        public Builder addEntry(Entry entry) {
            entries.add(entry);
            return this;
        }

        public Builder resetButtonKey(String key) {
            this.resetButtonKey = key;
            return this;
        }

        public Builder keyCaptureHintKey(String key) {
            this.keyCaptureHintKey = key;
            return this;
        }

        public Builder onValueKey(String key) {
            this.onValueKey = key;
            return this;
        }

        public Builder offValueKey(String key) {
            this.offValueKey = key;
            return this;
        }

        public Builder pressKeyValueKey(String key) {
            this.pressKeyValueKey = key;
            return this;
        }

        public Builder callbacks(SimpleGuiCallbacks callbacks) {
            this.callbacks = Objects.requireNonNull(callbacks, "callbacks");
            return this;
        }

        public SimpleGuiDefinition build() {
            return new SimpleGuiDefinition(this);
        }
    }

    /** A button in a tab's header; it is as wide as its label plus padding pixels on each side. */
    public record ButtonControl(String tabId, String id, int padding, Supplier<Component> label, Runnable action) {
        public ButtonControl {
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(action, "action");
        }
    }

    /** One row of a tab. */
    public abstract static class Entry {
        private final String tabId;
        private final String translationKey;

        protected Entry(String tabId, String translationKey) {
            this.tabId = Objects.requireNonNull(tabId, "tabId");
            this.translationKey = Objects.requireNonNull(translationKey, "translationKey");
        }

        public String tabId() {
            return tabId;
        }

        public String translationKey() {
            return translationKey;
        }

        /** The value as the row shows it; capturingKey is true while this row waits for a key. */
        public abstract Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey);
    }

    /** A row stepped by its button: forward on a left click, back on a right click; largeStep from the up and down keys. */
    public abstract static class SettingEntry extends Entry {
        protected SettingEntry(String tabId, String translationKey) {
            super(tabId, translationKey);
        }

        public abstract void increment(boolean largeStep);

        public abstract void decrement(boolean largeStep);
    }

    public static final class BooleanSetting extends SettingEntry {
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;

        public BooleanSetting(String tabId, String translationKey, BooleanSupplier getter, Consumer<Boolean> setter) {
            super(tabId, translationKey);
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            return translations.translate(getter.getAsBoolean() ? definition.onValueKey() : definition.offValueKey());
        }

        @Override
        public void increment(boolean largeStep) {
            setter.accept(!getter.getAsBoolean());
        }

        @Override
        public void decrement(boolean largeStep) {
            setter.accept(!getter.getAsBoolean());
        }
    }

    /** Cycles through the values in order, wrapping at both ends. */
    public static final class EnumSetting<E> extends SettingEntry {
        private final Supplier<E> getter;
        private final Consumer<E> setter;
        private final List<E> values;
        private final Function<E, Component> formatter;

        public EnumSetting(String tabId, String translationKey, Supplier<E> getter, Consumer<E> setter, List<E> values,
                           Function<E, Component> formatter) {
            super(tabId, translationKey);
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
            this.values = List.copyOf(values);
            this.formatter = Objects.requireNonNull(formatter, "formatter");
            if (this.values.isEmpty()) {
                throw new IllegalArgumentException("An enum setting needs at least one value: " + translationKey);
            }
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            return formatter.apply(getter.get());
        }

        @Override
        public void increment(boolean largeStep) {
            step(1);
        }

        @Override
        public void decrement(boolean largeStep) {
            step(-1);
        }

        /** A value not in the list moves to the first one forward and the last one back. */
        private void step(int direction) {
            int index = values.indexOf(getter.get());
            int next = index < 0 ? (direction > 0 ? 0 : values.size() - 1) : Math.floorMod(index + direction, values.size());
            setter.accept(values.get(next));
        }
    }

    /** Steps by step, or ten steps for a large step, kept within minimum..maximum; shown through format. */
    public static final class DoubleSetting extends SettingEntry {
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final double step;
        private final double minimum;
        private final double maximum;
        private final String format;

        public DoubleSetting(String tabId, String translationKey, DoubleSupplier getter, DoubleConsumer setter,
                             double step, double minimum, double maximum, String format) {
            super(tabId, translationKey);
            if (!(step > 0) || minimum > maximum) {
                throw new IllegalArgumentException("Bad range for " + translationKey + ": step " + step + ", " + minimum + ".." + maximum);
            }
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
            this.step = step;
            this.minimum = minimum;
            this.maximum = maximum;
            this.format = format;
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            double value = getter.getAsDouble();
            try {
                return Component.literal(String.format(Locale.ROOT, format, value));
            } catch (RuntimeException badFormat) {
                return Component.literal(Double.toString(value));
            }
        }

        @Override
        public void increment(boolean largeStep) {
            move(largeStep ? step * 10 : step);
        }

        @Override
        public void decrement(boolean largeStep) {
            move(largeStep ? -step * 10 : -step);
        }

        /** Rounded to 1e-9 so repeated steps of 0.01 don't gather binary noise. */
        private void move(double delta) {
            double next = Math.max(minimum, Math.min(maximum, getter.getAsDouble() + delta));
            setter.accept(Math.round(next * 1e9) / 1e9);
        }
    }

    /** An RGB colour typed as six hex digits; the getter may carry alpha, which is not shown. */
    public static final class ColorSetting extends Entry {
        private final IntSupplier getter;
        private final IntConsumer setter;

        public ColorSetting(String tabId, String translationKey, IntSupplier getter, IntConsumer setter) {
            super(tabId, translationKey);
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
        }

        public int color() {
            return getter.getAsInt();
        }

        /** The setter gets the colour as opaque ARGB. */
        public void setColor(int rgb) {
            setter.accept(0xFF000000 | (rgb & 0xFFFFFF));
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            return Component.literal(String.format(Locale.ROOT, "#%06X", color() & 0xFFFFFF));
        }
    }

    /** A key mapping; the screen rebinds it to the next key pressed after its button. */
    public static final class KeyBindSetting extends Entry {
        private final KeyMapping mapping;

        public KeyBindSetting(String tabId, String translationKey, KeyMapping mapping) {
            super(tabId, translationKey);
            this.mapping = Objects.requireNonNull(mapping, "mapping");
        }

        public KeyMapping mapping() {
            return mapping;
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            return capturingKey ? translations.translate(definition.pressKeyValueKey()) : mapping.getTranslatedKeyMessage();
        }
    }

    /**
     * An item that can be selected and given a colour. Its name (the stack's own name when the
     * name supplier gives none) and detail are shown, and the search matches its search terms.
     */
    public static final class ItemListEntry extends Entry {
        private final Supplier<ItemStack> stack;
        private final Supplier<Component> displayName;
        private final Supplier<Component> detail;
        private final BooleanSupplier selected;
        private final Consumer<Boolean> setSelected;
        private final IntSupplier color;
        private final IntConsumer setColor;
        private final Supplier<List<String>> searchTerms;

        public ItemListEntry(String tabId, String translationKey, Supplier<ItemStack> stack, Supplier<Component> displayName,
                             Supplier<Component> detail, BooleanSupplier selected, Consumer<Boolean> setSelected,
                             IntSupplier color, IntConsumer setColor, Supplier<List<String>> searchTerms) {
            super(tabId, translationKey);
            this.stack = Objects.requireNonNull(stack, "stack");
            this.displayName = Objects.requireNonNull(displayName, "displayName");
            this.detail = Objects.requireNonNull(detail, "detail");
            this.selected = Objects.requireNonNull(selected, "selected");
            this.setSelected = Objects.requireNonNull(setSelected, "setSelected");
            this.color = Objects.requireNonNull(color, "color");
            this.setColor = Objects.requireNonNull(setColor, "setColor");
            this.searchTerms = Objects.requireNonNull(searchTerms, "searchTerms");
        }

        public Component name() {
            Component name = displayName.get();
            return name != null ? name : stack.get().getHoverName();
        }

        public Component detail() {
            Component text = detail.get();
            return text == null ? Component.empty() : text;
        }

        public void toggleSelected() {
            setSelected.accept(!selected.getAsBoolean());
        }

        public int color() {
            return color.getAsInt();
        }

        public void setColor(int rgb) {
            setColor.accept(0xFF000000 | (rgb & 0xFFFFFF));
        }

        /** Blank text matches everything; otherwise any term containing it, ignoring case. */
        public boolean matches(String search) {
            String wanted = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
            if (wanted.isEmpty()) {
                return true;
            }
            List<String> terms = searchTerms.get();
            return terms != null && terms.stream().anyMatch(term -> term != null && term.toLowerCase(Locale.ROOT).contains(wanted));
        }

        @Override
        public Component valueText(TranslationResolver translations, SimpleGuiDefinition definition, boolean capturingKey) {
            return translations.translate(selected.getAsBoolean() ? definition.onValueKey() : definition.offValueKey());
        }
    }
}
