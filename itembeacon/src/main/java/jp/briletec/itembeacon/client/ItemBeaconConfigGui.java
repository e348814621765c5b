/*
 * Builds and drives the in-game settings screen for the item beacon client config. create copies
 * the current config into an EditSession, and buildScreen declares tabs, buttons and entries whose
 * getters and setters read and write that session's draft; each setter then calls changed, which
 * publishes the draft so edits show live. Picking a new display condition or count mode, or
 * resetting, rebuilds the screen from the same session, because which entries exist depends on
 * those values. The static activeSession exposes the draft to other client code and is cleared
 * when apply or cancel ends the session. Each screen init is wrapped in beginInitialization and
 * endInitialization, which roll back edits made during init and publish once at the end.
 */
package jp.briletec.itembeacon.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiCallbacks;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;
import JP.BrileTec.simpleguiapi.client.SimpleGuiConfigScreen;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import jp.briletec.itembeacon.core.CountMode;
import jp.briletec.itembeacon.core.DisplayCondition;
import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.ItemCategory;
import jp.briletec.itembeacon.core.ParticleMode;
import jp.briletec.itembeacon.core.RarityMatchMode;
import jp.briletec.itembeacon.core.RarityTier;
import jp.briletec.itembeacon.core.TextureCanvas;
import jp.briletec.itembeacon.core.TextureSource;
import jp.briletec.itembeacon.core.TextureUsage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Thin Minecraft-facing adapter around {@code SimpleGuiAPI}. Tabs, value editing,
 * key binds and Reset are handled by that library.
 */
public final class ItemBeaconConfigGui {
    /**
     * Tab ids. Every entry and control is placed on a tab by one of these strings, so each must
     * match an id passed to SimpleGuiTab.of in buildScreen.
     */
    private static final String TAB_GENERAL = "general";
    private static final String TAB_CONDITION = "condition";
    private static final String TAB_BEACON = "beacon";
    private static final String TAB_BEACON_TEXTURE = "beacon_texture";
    private static final String TAB_RISING = "rising";
    private static final String TAB_RISING_TEXTURE = "rising_texture";
    private static final String TAB_WISP = "wisp";
    private static final String TAB_WISP_TEXTURE = "wisp_texture";
    private static final String TAB_ITEMS = "items";

    /**
     * Session now being edited, or null when none is open or the last one was applied or
     * cancelled. It is volatile so editingConfig and notifyEditingConfigChanged see the latest
     * assignment. create, replaceConfigScreen and openTextureEditor set it; apply and cancel clear
     * it only while it still points at their own session.
     */
    private static volatile EditSession activeSession;

    private ItemBeaconConfigGui() {
    }

    /**
     * Each call starts a new session from a snapshot of the current config and makes it the active
     * one. A session that was still active is replaced without being applied or cancelled.
     */
    public static Screen create(Screen parent) {
        ItemBeaconKeyBindings.initialize();
        EditSession session = new EditSession(parent, ItemBeaconClientConfig.snapshot());
        activeSession = session;
        return buildScreen(session, null);
    }

    public static ItemBeaconConfig liveConfig() {
        return ItemBeaconClientConfig.current();
    }

    /**
     * While a session is active this returns the draft object itself, not a copy. Writes to it
     * change the session's edits, and notifyEditingConfigChanged publishes them. With no session
     * it falls back to the live config.
     */
    public static ItemBeaconConfig editingConfig() {
        EditSession session = activeSession;
        return session == null ? ItemBeaconClientConfig.current() : session.draft;
    }

    /**
     * Publishes the active draft unless its screen is still initializing. Does nothing when no
     * session is active.
     */
    public static void notifyEditingConfigChanged() {
        EditSession session = activeSession;
        if (session != null) {
            session.changed();
        }
    }

    /**
     * Makes a new definition on each call. The condition tab's entries are chosen from the draft's
     * display condition and count mode at build time, so a change to either only shows after a
     * rebuild. When a previous screen is given, its view state is copied into the new screen.
     */
    private static ItemBeaconSimpleGuiScreen buildScreen(EditSession session, SimpleGuiConfigScreen previous) {
        // All tabs are declared with the same value 4. The callbacks tie the library's apply,
        // reset and cancel actions to this session's methods.
        SimpleGuiDefinition.Builder builder = SimpleGuiDefinition.builder("screen.itembeacon.settings")
                .addTab(SimpleGuiTab.of(TAB_GENERAL, "tab.itembeacon.general", 4))
                .addTab(SimpleGuiTab.of(TAB_CONDITION, "tab.itembeacon.condition", 4))
                .addTab(SimpleGuiTab.of(TAB_BEACON, "tab.itembeacon.beacon", 4))
                .addTab(SimpleGuiTab.of(TAB_BEACON_TEXTURE, "tab.itembeacon.beacon_texture", 4))
                .addTab(SimpleGuiTab.of(TAB_RISING, "tab.itembeacon.rising", 4))
                .addTab(SimpleGuiTab.of(TAB_RISING_TEXTURE, "tab.itembeacon.rising_texture", 4))
                .addTab(SimpleGuiTab.of(TAB_WISP, "tab.itembeacon.wisp", 4))
                .addTab(SimpleGuiTab.of(TAB_WISP_TEXTURE, "tab.itembeacon.wisp_texture", 4))
                .addTab(SimpleGuiTab.of(TAB_ITEMS, "tab.itembeacon.items", 4))
                .resetButtonKey("button.itembeacon.reset")
                .keyCaptureHintKey("hint.itembeacon.key_capture")
                .onValueKey("value.itembeacon.on")
                .offValueKey("value.itembeacon.off")
                .pressKeyValueKey("value.itembeacon.press_key")
                .callbacks(SimpleGuiCallbacks.of(session::apply, session::resetToDefaults, session::cancel));

        // Rising and wisp each get a particle tab and a texture tab. Beacon gets only a texture
        // tab, because particle() rejects BEACON.
        addHeaderControls(builder, session);
        addGeneralEntries(builder, session);
        addConditionEntries(builder, session);
        addBeaconEntries(builder, session);
        addTextureEntries(builder, session, TAB_BEACON_TEXTURE, TextureUsage.BEACON);
        addParticleEntries(builder, session, TAB_RISING, TextureUsage.RISING_PARTICLE);
        addTextureEntries(builder, session, TAB_RISING_TEXTURE, TextureUsage.RISING_PARTICLE);
        addParticleEntries(builder, session, TAB_WISP, TextureUsage.WISP_PARTICLE);
        addTextureEntries(builder, session, TAB_WISP_TEXTURE, TextureUsage.WISP_PARTICLE);
        addItemEntries(builder, session);

        ItemBeaconSimpleGuiScreen screen = new ItemBeaconSimpleGuiScreen(session, builder.build());
        if (previous != null) {
            screen.inheritViewState(previous);
        }
        return screen;
    }

    /**
     * The condition button's label key comes from the current display condition name in lower
     * case, for example RARITY gives "button.itembeacon.display_condition.rarity". Clicking moves
     * to the next condition, which rebuilds the screen.
     */
    private static void addHeaderControls(SimpleGuiDefinition.Builder builder, EditSession session) {
        builder.addControl(new SimpleGuiDefinition.ButtonControl(
                TAB_CONDITION,
                "change_condition",
                12,
                () -> Component.translatable("button.itembeacon.display_condition."
                        + session.draft.displayCondition.name().toLowerCase(Locale.ROOT)),
                session::cycleDisplayCondition));
        addTextureButton(builder, session, TAB_BEACON_TEXTURE, TextureUsage.BEACON);
        addTextureButton(builder, session, TAB_RISING_TEXTURE, TextureUsage.RISING_PARTICLE);
        addTextureButton(builder, session, TAB_WISP_TEXTURE, TextureUsage.WISP_PARTICLE);
    }

    /**
     * The control id includes usage.directoryName(), so the three texture tabs get distinct button
     * ids.
     */
    private static void addTextureButton(
            SimpleGuiDefinition.Builder builder,
            EditSession session,
            String tab,
            TextureUsage usage) {
        builder.addControl(new SimpleGuiDefinition.ButtonControl(
                tab,
                "create_texture_" + usage.directoryName(),
                12,
                () -> Component.translatable("button.itembeacon.create_texture"),
                () -> openTextureEditor(session, usage)));
    }

    /**
     * Every lambda here reads session.draft on each call instead of capturing the draft object.
     * resetToDefaults and endInitialization replace draft with a new instance, and a captured
     * object would go stale. Each setter writes the field, then calls changed to publish it.
     */
    private static void addGeneralEntries(SimpleGuiDefinition.Builder builder, EditSession session) {
        builder.addEntry(new SimpleGuiDefinition.BooleanSetting(
                TAB_GENERAL,
                "option.itembeacon.enabled",
                () -> session.draft.enabled,
                value -> {
                    session.draft.enabled = value;
                    session.changed();
                }));
        builder.addEntry(enumSetting(TAB_GENERAL, "option.itembeacon.particle_mode",
                () -> session.draft.particleMode,
                value -> {
                    session.draft.particleMode = value;
                    session.changed();
                },
                ParticleMode.class,
                "particle_mode"));
        // Render distance is edited in whole steps of 1.0 from 1 to 256, but is shown with one
        // decimal place.
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                TAB_GENERAL,
                "option.itembeacon.render_distance",
                () -> session.draft.performance.renderDistance,
                value -> {
                    session.draft.performance.renderDistance = value;
                    session.changed();
                },
                1.0,
                1.0,
                256.0,
                "%.1f"));
        // integerSetting rounds and clamps the widget's double value, so the stored count always
        // stays within 1..4096.
        builder.addEntry(integerSetting(
                TAB_GENERAL,
                "option.itembeacon.max_tracked_items",
                () -> session.draft.performance.maxTrackedItems,
                value -> {
                    session.draft.performance.maxTrackedItems = value;
                    session.changed();
                },
                1,
                4096));
        builder.addEntry(integerSetting(
                TAB_GENERAL,
                "option.itembeacon.max_rendered_particles",
                () -> session.draft.performance.maxRenderedParticles,
                value -> {
                    session.draft.performance.maxRenderedParticles = value;
                    session.changed();
                },
                0,
                4096));
        builder.addEntry(new SimpleGuiDefinition.BooleanSetting(
                TAB_GENERAL,
                "option.itembeacon.frustum_culling",
                () -> session.draft.performance.frustumCulling,
                value -> {
                    session.draft.performance.frustumCulling = value;
                    session.changed();
                }));
        // The resolution limits come from TextureCanvas, so the GUI cannot store a size outside
        // the range the canvas supports.
        builder.addEntry(integerSetting(
                TAB_GENERAL,
                "option.itembeacon.editor_resolution",
                () -> session.draft.gui.editorResolution,
                value -> {
                    session.draft.gui.editorResolution = value;
                    session.changed();
                },
                TextureCanvas.MIN_RESOLUTION,
                TextureCanvas.MAX_RESOLUTION));
        // Bound to the key mapping object itself, so this entry does not go through the draft or
        // changed.
        builder.addEntry(new SimpleGuiDefinition.KeyBindSetting(
                TAB_GENERAL,
                "option.itembeacon.open_config_key",
                ItemBeaconKeyBindings.OPEN_CONFIG));
    }

    /**
     * Only the branch for the draft's current condition is added. Any condition without its own
     * case leaves the tab with just the cycle button.
     */
    private static void addConditionEntries(SimpleGuiDefinition.Builder builder, EditSession session) {
        switch (session.draft.displayCondition) {
            case RARITY -> {
                builder.addEntry(enumSetting(TAB_CONDITION, "option.itembeacon.rarity_tier",
                        () -> session.draft.rarity.tier,
                        value -> {
                            session.draft.rarity.tier = value;
                            session.changed();
                        },
                        RarityTier.class,
                        "rarity"));
                builder.addEntry(enumSetting(TAB_CONDITION, "option.itembeacon.rarity_match_mode",
                        () -> session.draft.rarity.matchMode,
                        value -> {
                            session.draft.rarity.matchMode = value;
                            session.changed();
                        },
                        RarityMatchMode.class,
                        "rarity_match"));
                addRarityColorEntry(builder, session, RarityTier.COMMON);
                addRarityColorEntry(builder, session, RarityTier.UNCOMMON);
                addRarityColorEntry(builder, session, RarityTier.RARE);
                addRarityColorEntry(builder, session, RarityTier.EPIC);
            }
            case ITEM_TYPE -> builder.addEntry(enumSetting(TAB_CONDITION, "option.itembeacon.item_category",
                    () -> session.draft.itemType.category,
                    value -> {
                        session.draft.itemType.category = value;
                        session.changed();
                    },
                    ItemCategory.class,
                    "item_category"));
            // The count mode setter is session::setCountMode, not a plain field write, because
            // switching into or out of RANGE must rebuild the tab.
            case COUNT -> {
                builder.addEntry(enumSetting(TAB_CONDITION, "option.itembeacon.count_mode",
                        () -> session.draft.count.mode,
                        session::setCountMode,
                        CountMode.class,
                        "count_mode"));
                // RANGE shows a minimum and a maximum entry. Their setters swap the two values if
                // they cross. Every other count mode shows a single value entry.
                if (session.draft.count.mode == CountMode.RANGE) {
                    builder.addEntry(integerSetting(TAB_CONDITION, "option.itembeacon.count_minimum",
                            () -> session.draft.count.minimum,
                            session::setCountMinimum,
                            0,
                            ItemBeaconConfig.CountSettings.MAX_REASONABLE_COUNT));
                    builder.addEntry(integerSetting(TAB_CONDITION, "option.itembeacon.count_maximum",
                            () -> session.draft.count.maximum,
                            session::setCountMaximum,
                            0,
                            ItemBeaconConfig.CountSettings.MAX_REASONABLE_COUNT));
                } else {
                    builder.addEntry(integerSetting(TAB_CONDITION, "option.itembeacon.count_value",
                            () -> session.draft.count.value,
                            value -> {
                                session.draft.count.value = value;
                                session.changed();
                            },
                            0,
                            ItemBeaconConfig.CountSettings.MAX_REASONABLE_COUNT));
                }
            }
            // The same item list is also built on the items tab. Both lists read and write the
            // same selection in the draft, so they stay in step.
            case USER_SPECIFIED -> addItemListEntries(builder, session, TAB_CONDITION);
            default -> {
            }
        }
    }

    /**
     * One colour entry per rarity tier, keyed by the tier name in lower case, for example
     * "option.itembeacon.rarity_color.epic". The preview is forced opaque, while the setter stores
     * the value it receives unchanged.
     */
    private static void addRarityColorEntry(
            SimpleGuiDefinition.Builder builder,
            EditSession session,
            RarityTier rarity) {
        builder.addEntry(new SimpleGuiDefinition.ColorSetting(
                TAB_CONDITION,
                "option.itembeacon.rarity_color." + rarity.name().toLowerCase(Locale.ROOT),
                () -> opaquePreviewColor(session.draft.rarity.colorFor(rarity)),
                value -> {
                    session.draft.rarity.setColor(rarity, value);
                    session.changed();
                }));
    }

    private static void addBeaconEntries(SimpleGuiDefinition.Builder builder, EditSession session) {
        builder.addEntry(new SimpleGuiDefinition.BooleanSetting(
                TAB_BEACON,
                "option.itembeacon.beacon_enabled",
                () -> session.draft.beacon.enabled,
                value -> {
                    session.draft.beacon.enabled = value;
                    session.changed();
                }));
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                TAB_BEACON,
                "option.itembeacon.beacon_length",
                () -> session.draft.beacon.length,
                value -> {
                    session.draft.beacon.length = value;
                    session.changed();
                },
                0.01,
                0.01,
                128.0,
                "%.2f"));
        // The draft stores a fraction, but the GUI shows a percent. For example, a fadeFraction of
        // 0.25 is shown as 25 and formatted as "25%", and entering 40 stores 0.4. The 1..100 range
        // maps to fractions 0.01..1.0.
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                TAB_BEACON,
                "option.itembeacon.fade_percent",
                () -> session.draft.beacon.fadeFraction * 100.0,
                value -> {
                    session.draft.beacon.fadeFraction = value / 100.0;
                    session.changed();
                },
                1.0,
                1.0,
                100.0,
                "%.0f%%"));

        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                TAB_BEACON,
                "option.itembeacon.inner_thickness",
                () -> session.draft.beacon.inner.thickness,
                value -> {
                    session.draft.beacon.inner.thickness = value;
                    session.changed();
                },
                0.001,
                0.001,
                0.5,
                "%.3f"));
        // Opacity is a whole percent from 0 to 100. The integerSetting overload with a format adds
        // the "%" suffix to the rounded value.
        builder.addEntry(integerSetting(
                TAB_BEACON,
                "option.itembeacon.inner_opacity",
                () -> session.draft.beacon.inner.opacityPercent,
                value -> {
                    session.draft.beacon.inner.opacityPercent = value;
                    session.changed();
                },
                0,
                100,
                "%.0f%%"));
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                TAB_BEACON,
                "option.itembeacon.outer_thickness",
                () -> session.draft.beacon.outer.thickness,
                value -> {
                    session.draft.beacon.outer.thickness = value;
                    session.changed();
                },
                0.001,
                0.001,
                0.5,
                "%.3f"));
        builder.addEntry(integerSetting(
                TAB_BEACON,
                "option.itembeacon.outer_opacity",
                () -> session.draft.beacon.outer.opacityPercent,
                value -> {
                    session.draft.beacon.outer.opacityPercent = value;
                    session.changed();
                },
                0,
                100,
                "%.0f%%"));
    }

    /**
     * Each getter and setter resolves the particle settings through particle(session, usage) on
     * every call, so it always hits the current draft even after the draft is replaced. usage must
     * be RISING_PARTICLE or WISP_PARTICLE, or the first read throws.
     */
    private static void addParticleEntries(
            SimpleGuiDefinition.Builder builder,
            EditSession session,
            String tab,
            TextureUsage usage) {
        builder.addEntry(integerSetting(
                tab,
                "option.itembeacon.particle_amount",
                () -> particle(session, usage).amount,
                value -> {
                    particle(session, usage).amount = value;
                    session.changed();
                },
                0,
                ItemBeaconConfig.ParticleSettings.MAX_AMOUNT));
        // Speed moves in steps of 0.01 within the limits that ParticleSettings declares.
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                tab,
                "option.itembeacon.particle_speed",
                () -> particle(session, usage).speed,
                value -> {
                    particle(session, usage).speed = value;
                    session.changed();
                },
                0.01,
                ItemBeaconConfig.ParticleSettings.MIN_SPEED,
                ItemBeaconConfig.ParticleSettings.MAX_SPEED,
                "%.2f"));
        builder.addEntry(new SimpleGuiDefinition.DoubleSetting(
                tab,
                "option.itembeacon.particle_size",
                () -> particle(session, usage).size,
                value -> {
                    particle(session, usage).size = value;
                    session.changed();
                },
                0.01,
                ItemBeaconConfig.ParticleSettings.MIN_SPEED,
                ItemBeaconConfig.ParticleSettings.MAX_SPEED,
                "%.2f"));
    }

    /**
     * Adds a texture source choice, a row showing the selected texture that opens the editor when
     * used, and a colour entry for particle usages. BEACON skips the colour entry because
     * particle() throws for it.
     */
    private static void addTextureEntries(
            SimpleGuiDefinition.Builder builder,
            EditSession session,
            String tab,
            TextureUsage usage) {
        builder.addEntry(enumSetting(tab, "option.itembeacon.texture_source",
                () -> texture(session, usage).source,
                value -> {
                    texture(session, usage).source = value;
                    session.changed();
                },
                TextureSource.class,
                "texture_source"));
        // Stepping this entry in either direction opens the texture editor instead of changing a
        // value.
        builder.addEntry(new ValueActionSetting(
                tab,
                "option.itembeacon.selected_texture",
                () -> selectedTextureText(texture(session, usage)),
                () -> openTextureEditor(session, usage)));
        if (usage != TextureUsage.BEACON) {
            builder.addEntry(new SimpleGuiDefinition.ColorSetting(
                    tab,
                    "option.itembeacon.particle_color",
                    () -> opaquePreviewColor(particle(session, usage).rgb),
                    value -> {
                        particle(session, usage).rgb = value;
                        session.changed();
                    }));
        }
    }

    private static void addItemEntries(SimpleGuiDefinition.Builder builder, EditSession session) {
        addItemListEntries(builder, session, TAB_ITEMS);
    }

    /**
     * Adds one entry per registry item collected for the session. The key is "itembeacon.item."
     * followed by the registry id, and the draft stores selection and colour by that same id. The
     * list is built once in the EditSession constructor and reused on every rebuild.
     */
    private static void addItemListEntries(
            SimpleGuiDefinition.Builder builder,
            EditSession session,
            String tab) {
        for (RegistryItem entry : session.registryItems) {
            builder.addEntry(new SimpleGuiDefinition.ItemListEntry(
                    tab,
                    "itembeacon.item." + entry.registryId(),
                    entry::stack,
                    entry::displayName,
                    entry::detail,
                    () -> session.draft.selectedItemIds.contains(entry.registryId()),
                    selected -> {
                        session.draft.setItemSelected(entry.registryId(), selected);
                        session.changed();
                    },
                    () -> opaquePreviewColor(session.draft.colorFor(entry.registryId())),
                    rgb -> {
                        session.draft.setColor(entry.registryId(), rgb);
                        session.changed();
                    },
                    entry::searchTerms));
        }
    }

    /**
     * A CUSTOM source shows customName, and any other source shows vanillaId. A null or blank
     * value is shown as "-".
     */
    private static Component selectedTextureText(ItemBeaconConfig.TextureSelection selection) {
        String value = selection.source == TextureSource.CUSTOM
                ? selection.customName
                : selection.vanillaId;
        return Component.literal(value == null || value.isBlank() ? "-" : value);
    }

    /**
     * Only rising and wisp particles have particle settings. BEACON throws
     * IllegalArgumentException, so callers must keep beacon out of particle paths.
     */
    private static ItemBeaconConfig.ParticleSettings particle(
            EditSession session,
            TextureUsage usage) {
        return switch (usage) {
            case RISING_PARTICLE -> session.draft.risingParticle;
            case WISP_PARTICLE -> session.draft.wispParticle;
            case BEACON -> throw new IllegalArgumentException("Beacon does not use particle settings.");
        };
    }

    /**
     * Sets alpha to 0xFF and keeps the low 24 RGB bits. For example, 0x00FF8800 becomes
     * 0xFFFF8800, and 0x12345678 becomes 0xFF345678. Used only for previews.
     */
    private static int opaquePreviewColor(int rgb) {
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /**
     * Every usage, including BEACON, has a texture selection, so this switch never throws.
     */
    private static ItemBeaconConfig.TextureSelection texture(
            EditSession session,
            TextureUsage usage) {
        return switch (usage) {
            case BEACON -> session.draft.beacon.texture;
            case RISING_PARTICLE -> session.draft.risingParticle.texture;
            case WISP_PARTICLE -> session.draft.wispParticle.texture;
        };
    }

    /**
     * Offers every enum constant in declaration order. Each label comes from the key
     * "value.itembeacon.<translationGroup>.<constant in lower case>".
     */
    private static <E extends Enum<E>> SimpleGuiDefinition.EnumSetting<E> enumSetting(
            String tab,
            String key,
            Supplier<E> getter,
            Consumer<E> setter,
            Class<E> enumClass,
            String translationGroup) {
        return new SimpleGuiDefinition.EnumSetting<>(
                tab,
                key,
                getter,
                setter,
                List.of(enumClass.getEnumConstants()),
                value -> enumValue(translationGroup, value));
    }

    /**
     * A null value maps to the "unknown" key. For example, group "particle_mode" with null gives
     * "value.itembeacon.particle_mode.unknown".
     */
    private static Component enumValue(String group, Enum<?> value) {
        String name = value == null ? "unknown" : value.name().toLowerCase(Locale.ROOT);
        return Component.translatable("value.itembeacon." + group + "." + name);
    }

    /**
     * Uses "%.0f", so integer values show with no decimals.
     */
    private static SimpleGuiDefinition.DoubleSetting integerSetting(
            String tab,
            String key,
            IntSupplier getter,
            IntConsumer setter,
            int minimum,
            int maximum) {
        return integerSetting(tab, key, getter, setter, minimum, maximum, "%.0f");
    }

    /**
     * Builds integer editing on top of the library's double setting. The step is 1.0, the getter
     * is widened to double, and the setter rounds half up then clamps. For example, with 0..4096,
     * 4096.6 rounds to 4097 and clamps to 4096, and -0.4 rounds to 0.
     */
    private static SimpleGuiDefinition.DoubleSetting integerSetting(
            String tab,
            String key,
            IntSupplier getter,
            IntConsumer setter,
            int minimum,
            int maximum,
            String format) {
        return new SimpleGuiDefinition.DoubleSetting(
                tab,
                key,
                getter::getAsInt,
                value -> setter.accept(clamp((int) Math.round(value), minimum, maximum)),
                1.0,
                minimum,
                maximum,
                format);
    }

    /**
     * Expects minimum <= maximum. If minimum is larger, the inner min result is already below it,
     * so minimum is always returned.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Makes this session the active one again before swapping in the rebuilt screen, so
     * editingConfig keeps returning its draft.
     */
    private static void replaceConfigScreen(EditSession session, SimpleGuiConfigScreen previous) {
        activeSession = session;
        SimpleGuiMinecraftCompat.setScreen(
                Minecraft.getInstance(), buildScreen(session, previous));
    }

    /**
     * Rebuilds only when the open screen is a SimpleGuiConfigScreen, whose view state can be
     * carried over. If another screen is showing, nothing is rebuilt, though the draft already
     * holds the change.
     */
    private static void replaceCurrentConfigScreen(EditSession session) {
        Screen current = SimpleGuiMinecraftCompat.currentScreen(Minecraft.getInstance());
        if (current instanceof SimpleGuiConfigScreen previous) {
            replaceConfigScreen(session, previous);
        }
    }

    /**
     * The editor class is looked up by name through reflection, and whatever screen is showing
     * becomes its parent. If the class or its open method cannot be found, a message is printed to
     * stderr and the current screen stays.
     */
    private static void openTextureEditor(EditSession session, TextureUsage usage) {
        activeSession = session;
        Screen parent = SimpleGuiMinecraftCompat.currentScreen(Minecraft.getInstance());
        if (!invokeOpen(
                "jp.briletec.itembeacon.client.TextureEditorScreen",
                new Class<?>[]{Screen.class, TextureUsage.class},
                new Object[]{parent, usage})) {
            System.err.println("[ItemBeacon] Texture editor is unavailable in this client build.");
        }
    }

    /**
     * Calls a static open method with the given parameter types. A Screen result is shown; any
     * other result still counts as success. Returns false only for a missing class, a missing
     * method or no access. Exceptions thrown inside open are rethrown: runtime exceptions
     * unwrapped, other throwables wrapped in IllegalStateException.
     */
    private static boolean invokeOpen(
            String className,
            Class<?>[] parameterTypes,
            Object[] arguments) {
        try {
            Class<?> type = Class.forName(className);
            Object result = type.getMethod("open", parameterTypes).invoke(null, arguments);
            if (result instanceof Screen screen) {
                SimpleGuiMinecraftCompat.setScreen(
                        Minecraft.getInstance(), screen);
            }
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException exception) {
            return false;
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("Failed to open " + className, cause);
        }
    }

    /**
     * Holds the state of one editing pass. original is the restore point used by cancel. draft is
     * edited and published live. initializationSnapshot protects the draft during screen init.
     * finished makes apply and cancel take effect once only.
     */
    private static final class EditSession {
        private final Screen parent;
        private final List<RegistryItem> registryItems;
        private ItemBeaconConfig original;
        private ItemBeaconConfig draft;
        private ItemBeaconConfig initializationSnapshot;
        private boolean initializing;
        private boolean finished;

        /**
         * Both configs are sanitized copies, so draft starts equal to original but can change
         * without touching it.
         */
        private EditSession(Screen parent, ItemBeaconConfig initial) {
            this.parent = parent;
            this.registryItems = collectRegistryItems();
            this.original = ItemBeaconClientConfig.copyOf(initial).sanitize();
            this.draft = ItemBeaconClientConfig.copyOf(original).sanitize();
        }

        /**
         * A repeated call while already initializing is ignored, so the first snapshot is kept.
         */
        private void beginInitialization() {
            if (initializing) {
                return;
            }
            initializationSnapshot = ItemBeaconClientConfig.copyOf(draft);
            initializing = true;
        }

        /**
         * Swaps in a copy of the snapshot, dropping any edits made while super.init ran, then
         * publishes once. Because draft becomes a new object, everything must reach it through
         * session.draft.
         */
        private void endInitialization() {
            if (!initializing) {
                return;
            }
            draft = ItemBeaconClientConfig.copyOf(initializationSnapshot);
            initializationSnapshot = null;
            initializing = false;
            ItemBeaconClientConfig.publish(draft);
        }

        /**
         * Suppressed during init, so widget setup does not publish drafts that are about to be
         * rolled back.
         */
        private void changed() {
            if (!initializing) {
                ItemBeaconClientConfig.publish(draft);
            }
        }

        /**
         * Null is stored as RARITY. The screen is rebuilt only outside init, because during init
         * the screen is still being built.
         */
        private void setDisplayCondition(DisplayCondition condition) {
            draft.displayCondition = condition == null ? DisplayCondition.RARITY : condition;
            changed();
            if (!initializing) {
                replaceCurrentConfigScreen(this);
            }
        }

        /**
         * Moves to the next constant by ordinal and wraps from the last back to the first. A null
         * current value counts as RARITY, so the next one is the constant after RARITY.
         */
        private void cycleDisplayCondition() {
            DisplayCondition current = draft.displayCondition == null
                    ? DisplayCondition.RARITY
                    : draft.displayCondition;
            DisplayCondition[] conditions = DisplayCondition.values();
            setDisplayCondition(conditions[(current.ordinal() + 1) % conditions.length]);
        }

        /**
         * Null becomes AT_LEAST. The rebuild matters because RANGE shows different count entries
         * than the other modes.
         */
        private void setCountMode(CountMode mode) {
            draft.count.mode = mode == null ? CountMode.AT_LEAST : mode;
            changed();
            if (!initializing) {
                replaceCurrentConfigScreen(this);
            }
        }

        /**
         * Negative input becomes 0. If the new minimum passes the maximum, the two are swapped.
         * For example, with min 5 and max 10, setting min 12 gives min 10 and max 12.
         */
        private void setCountMinimum(int value) {
            draft.count.minimum = Math.max(0, value);
            if (draft.count.minimum > draft.count.maximum) {
                int previousMaximum = draft.count.maximum;
                draft.count.maximum = draft.count.minimum;
                draft.count.minimum = previousMaximum;
            }
            changed();
        }

        /**
         * Mirrors setCountMinimum. For example, with min 5 and max 10, setting max 3 gives min 3
         * and max 5.
         */
        private void setCountMaximum(int value) {
            draft.count.maximum = Math.max(0, value);
            if (draft.count.minimum > draft.count.maximum) {
                int previousMinimum = draft.count.minimum;
                draft.count.minimum = draft.count.maximum;
                draft.count.maximum = previousMinimum;
            }
            changed();
        }

        /**
         * Replaces the draft with defaults. During init it returns early and does not publish or
         * rebuild. Otherwise it publishes and hands the rebuild to the client's executor instead
         * of rebuilding inside the library callback.
         */
        private void resetToDefaults() {
            draft = ItemBeaconConfig.defaults();
            if (initializing) {
                return;
            }
            changed();
            Minecraft.getInstance().execute(() -> replaceCurrentConfigScreen(this));
        }

        /**
         * Sanitizes, then saves. If saving throws IOException, the draft is still published and
         * the error is printed to stderr, so the game uses the edits even though the file was not
         * written. Afterward the draft becomes the new original and the session is finished.
         */
        private void apply() {
            if (finished) {
                return;
            }
            draft.sanitize();
            try {
                ItemBeaconClientConfig.save(draft);
            } catch (IOException exception) {
                ItemBeaconClientConfig.publish(draft);
                System.err.println("[ItemBeacon] Failed to save " + ItemBeaconClientConfig.configFile()
                        + ": " + exception.getMessage());
            }
            original = ItemBeaconClientConfig.copyOf(draft);
            finished = true;
            if (activeSession == this) {
                activeSession = null;
            }
        }

        /**
         * Republishes the config from when the session began, undoing the live previews. After
         * apply or an earlier cancel it does nothing.
         */
        private void cancel() {
            if (finished) {
                return;
            }
            ItemBeaconClientConfig.publish(original);
            finished = true;
            if (activeSession == this) {
                activeSession = null;
            }
        }
    }

    /**
     * Screen bound to one session, whose parent becomes the screen it returns to.
     */
    private static final class ItemBeaconSimpleGuiScreen extends SimpleGuiConfigScreen {
        private final EditSession session;

        private ItemBeaconSimpleGuiScreen(
                EditSession session, SimpleGuiDefinition definition) {
            super(session.parent, definition, Component::translatable);
            this.session = session;
        }

        /**
         * The finally block ensures endInitialization runs, so the draft is restored and
         * publishing resumes even if super.init throws.
         */
        @Override
        protected void init() {
            session.beginInitialization();
            try {
                super.init();
            } finally {
                session.endInitialization();
            }
        }
    }

    /**
     * An entry that shows a value and runs an action. Both step directions run the same action and
     * ignore largeStep. A null value is shown as "-".
     */
    private static final class ValueActionSetting extends SimpleGuiDefinition.SettingEntry {
        private final Supplier<Component> valueSupplier;
        private final Runnable action;

        private ValueActionSetting(
                String tabId,
                String translationKey,
                Supplier<Component> valueSupplier,
                Runnable action) {
            super(tabId, translationKey);
            this.valueSupplier = Objects.requireNonNull(valueSupplier, "valueSupplier");
            this.action = Objects.requireNonNull(action, "action");
        }

        @Override
        public Component valueText(
                TranslationResolver translations,
                SimpleGuiDefinition definition,
                boolean capturingKey) {
            Component value = valueSupplier.get();
            return value == null ? Component.literal("-") : value;
        }

        @Override
        public void increment(boolean largeStep) {
            action.run();
        }

        @Override
        public void decrement(boolean largeStep) {
            action.run();
        }
    }

    /**
     * Reads every item in the registry. For each, it builds a default stack, a display name that
     * falls back to the registry id if getHoverName throws, a detail line such as "minecraft:stone
     * (Minecraft)", and search terms. Items that throw a RuntimeException or LinkageError are left
     * out. The result is sorted case-insensitively by display name, then by id, and returned as an
     * unmodifiable list.
     */
    private static List<RegistryItem> collectRegistryItems() {
        List<RegistryItem> entries = new ArrayList<>(BuiltInRegistries.ITEM.keySet().size());
        for (Identifier identifier : BuiltInRegistries.ITEM.keySet()) {
            try {
                Item item = BuiltInRegistries.ITEM.getValue(identifier);
                if (item == null) {
                    continue;
                }
                ItemStack stack = item.getDefaultInstance();
                Component displayName;
                try {
                    displayName = stack.getHoverName();
                } catch (RuntimeException exception) {
                    displayName = Component.literal(identifier.toString());
                }
                String registryId = identifier.toString();
                String namespace = identifier.getNamespace();
                String modName = ModNameResolver.nameFor(namespace);
                Component detail = Component.literal(registryId + "  (" + modName + ")");
                entries.add(new RegistryItem(
                        registryId,
                        displayName,
                        detail,
                        stack,
                        List.of(displayName.getString(), registryId, namespace, modName)));
            } catch (RuntimeException | LinkageError ignored) {
                // Skip items that fail to resolve.
            }
        }
        entries.sort(Comparator.comparing(
                        (RegistryItem entry) -> entry.displayName().getString(),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RegistryItem::registryId));
        return List.copyOf(entries);
    }

    private record RegistryItem(
            String registryId,
            Component displayName,
            Component detail,
            ItemStack stack,
            List<String> searchTerms) {
    }

    /**
     * Tries the Fabric, Forge and NeoForge mod lists in that order, all through reflection, so
     * none of those loaders is needed at compile time. The "minecraft" namespace skips the
     * lookups. A missing or blank name falls back to the namespace itself.
     */
    private static final class ModNameResolver {
        private static String nameFor(String namespace) {
            if ("minecraft".equals(namespace)) {
                return "Minecraft";
            }
            String result = fabricName(namespace);
            if (result == null) {
                result = forgeName("net.minecraftforge.fml.ModList", namespace);
            }
            if (result == null) {
                result = forgeName("net.neoforged.fml.ModList", namespace);
            }
            return result == null || result.isBlank() ? namespace : result;
        }

        /**
         * Follows FabricLoader.getInstance, getModContainer, getMetadata and getName through
         * reflection. A missing class or method, an absent container or a non-String name gives
         * null, which passes the lookup to the next loader.
         */
        private static String fabricName(String namespace) {
            try {
                Class<?> loaderType = Class.forName("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderType.getMethod("getInstance").invoke(null);
                Object optionalValue = loaderType
                        .getMethod("getModContainer", String.class)
                        .invoke(loader, namespace);
                Object container = optional(optionalValue);
                if (container == null) {
                    return null;
                }
                Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
                Object value = metadata.getClass().getMethod("getName").invoke(metadata);
                return value instanceof String text ? text : null;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        /**
         * The same lookup pattern for a Forge-style ModList, parameterized by class name so one
         * method covers both Forge and NeoForge. It walks get, getModContainerById, getModInfo and
         * getDisplayName.
         */
        private static String forgeName(String modListClassName, String namespace) {
            try {
                Class<?> modListType = Class.forName(modListClassName);
                Object modList = modListType.getMethod("get").invoke(null);
                Object optionalValue = modListType
                        .getMethod("getModContainerById", String.class)
                        .invoke(modList, namespace);
                Object container = optional(optionalValue);
                if (container == null) {
                    return null;
                }
                Object modInfo = container.getClass().getMethod("getModInfo").invoke(container);
                Object value = modInfo.getClass().getMethod("getDisplayName").invoke(modInfo);
                return value instanceof String text ? text : null;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        /**
         * Unwraps an Optional to its value or null. Any other value, including null, passes
         * through unchanged.
         */
        private static Object optional(Object value) {
            return value instanceof Optional<?> optional ? optional.orElse(null) : value;
        }
    }
}
