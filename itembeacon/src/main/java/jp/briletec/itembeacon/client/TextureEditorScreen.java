/*
 * Lets the player paint a square texture for one TextureUsage and manage it as a named file: draw,
 * erase, select, cut, copy, paste, undo, resize, save, load, rename, delete, export and import
 * PNGs, and choose between that custom texture and a vanilla preset in the config being edited.
 * The constructor builds the TextureFileService and may load the configured custom texture, and
 * init lays out the tool panel beside a zoomable, pannable viewport. Mouse handlers turn screen
 * positions into texture pixels through cellSize, canvasOriginX and canvasOriginY, the same
 * numbers drawCanvas uses. File actions are request/perform pairs, where the request step
 * validates and may go through showConfirm before the perform step touches disk and config. The
 * shared state is canvas, which load and import replace outright, currentName, savedNames with
 * savedIndex, and the TextureSelection inside the editing config. TranslatedComponents supplies
 * every label, falling back to language JSON bundled on the classpath.
 */
package jp.briletec.itembeacon.client;

import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;
import JP.BrileTec.simpleguiapi.client.SimpleGuiTranslations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.OversizePolicy;
import jp.briletec.itembeacon.core.PngAlphaMode;
import jp.briletec.itembeacon.core.SquarePolicy;
import jp.briletec.itembeacon.core.TextureCanvas;
import jp.briletec.itembeacon.core.TextureFileService;
import jp.briletec.itembeacon.core.TextureSource;
import jp.briletec.itembeacon.core.TextureUsage;
import jp.briletec.itembeacon.platform.PlatformPaths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Opened through open and returned from through onClose, which puts parent back on screen.
 */
public final class TextureEditorScreen extends Screen {
    /**
     * Serves as both the panel width and the lowest x the panel may start at: a window 854 wide
     * puts toolLeft at 594, while one 400 wide still gets 260.
     */
    private static final int TOOL_PANEL_WIDTH = 260;
    /**
     * 64 MiB; beginImport compares the file size against this before any decoding.
     */
    private static final long MAX_IMPORT_FILE_BYTES = 64L * 1024L * 1024L;

    /**
     * Static so the nested static screens and the slider can build their text with the same
     * instance.
     */
    private static final TranslatedComponents components = new TranslatedComponents();

    private final Screen parent;
    private final TextureUsage usage;
    /**
     * The live config shared with the config GUI; selection and resolution changes written here
     * are usually followed by notifyEditingConfigChanged.
     */
    private final ItemBeaconConfig config;
    private final TextureFileService files;

    /**
     * Replaced wholesale by loadConfiguredTextureIfPresent, loadSelectedSaved and performImport;
     * every handler reads the field, so they all act on the current canvas.
     */
    private TextureCanvas canvas;
    private Tool tool = Tool.DRAW;
    /**
     * Kept within 0..255 by setAlpha; used for pen strokes and selection fills.
     */
    private int alpha = 255;
    /**
     * Multiplier on the fitted cell size; mouseScrolled keeps it within 0.25..32.
     */
    private double zoom = 1.0;
    /**
     * Screen-pixel offsets added to the centred texture origin; reset to 0 whenever the canvas is
     * replaced or resized.
     */
    private double panX;
    private double panY;
    /**
     * Viewport bounds set by init; insideCanvas treats right and bottom as exclusive.
     */
    private int canvasLeft;
    private int canvasTop;
    private int canvasRight;
    private int canvasBottom;
    private int toolLeft;

    private EditBox alphaBox;
    private AlphaSlider alphaSlider;
    private EditBox resolutionBox;
    private EditBox nameBox;
    private Button drawButton;
    private Button pickerButton;
    private Button selectionButton;
    private Button undoButton;
    private Button redoButton;
    private Button commitPasteButton;
    private Button cancelPasteButton;
    private Button vanillaTextureButton;

    /**
     * Mirror of files.list(usage), refilled by refreshSavedNames after each disk change.
     */
    private final List<String> savedNames = new ArrayList<>();
    /**
     * Index into savedNames, or -1 when the list is empty; Previous/Next move it and Load reads
     * it.
     */
    private int savedIndex = -1;
    /**
     * Blank when the canvas is not tied to a saved file, as after an import or a failed load; it
     * decides what Save writes and what Rename and Delete act on.
     */
    private String currentName = "";
    private Component status = components.translatable("message.itembeacon.editor.drop_png");
    /**
     * The neutral colour; setErrorKey switches it to red.
     */
    private int statusColor = 0xFFB9C9D4;

    /**
     * The mouse button that started the current stroke, or -1 when none is active; 0 draws and 1
     * erases.
     */
    private int drawingButton = -1;
    /**
     * Last pixel reached by the stroke; the next drag draws a line from here so fast moves leave
     * no gaps.
     */
    private int lastPixelX;
    private int lastPixelY;
    private boolean selecting;
    /**
     * Anchor pixel of a selection drag; each drag event spans from here to the pointer.
     */
    private int selectionStartX;
    private int selectionStartY;
    /**
     * Set by a middle-button press in the viewport and cleared on any release.
     */
    private boolean panning;
    private boolean draggingPaste;
    /**
     * Offset of the grabbed cell inside the paste preview, so the preview moves without jumping
     * under the pointer.
     */
    private int pasteGrabX;
    private int pasteGrabY;

    private TextureEditorScreen(Screen parent, TextureUsage usage) {
        super(components.translatable("screen.itembeacon.texture_editor"));
        this.parent = parent;
        this.usage = Objects.requireNonNull(usage, "usage");
        this.config = ItemBeaconConfigGui.editingConfig();
        this.files = new TextureFileService(PlatformPaths.configDir().resolve("itembeacon").resolve("textures"));
        // Clamps the stored resolution into the canvas limits, so a stored 0 or an oversized value
        // still yields a usable blank canvas.
        int resolution = Math.max(TextureCanvas.MIN_RESOLUTION, Math.min(TextureCanvas.MAX_RESOLUTION, config.gui.editorResolution));
        this.canvas = new TextureCanvas(resolution);
        // Any storage or load failure leaves the blank canvas in place and shows storage_error
        // instead of stopping the screen from opening.
        try {
            files.initializeDirectories();
            // Loading first sets currentName, which refreshSavedNames then uses to point
            // savedIndex at the configured texture.
            loadConfiguredTextureIfPresent();
            refreshSavedNames();
        } catch (IOException | RuntimeException exception) {
            setErrorKey("storage_error", exception.getMessage());
        }
    }

    /**
     * Only builds the screen; the caller has to put it on display.
     */
    public static Screen open(Screen parent, TextureUsage usage) {
        return new TextureEditorScreen(parent, usage);
    }

    /**
     * Loads only when the selection is CUSTOM, its name passes isValidLogicalName and the file
     * exists; otherwise the blank canvas stays, and on success the stored resolution follows the
     * loaded canvas.
     */
    private void loadConfiguredTextureIfPresent() throws IOException {
        ItemBeaconConfig.TextureSelection selection = selectionFor(config, usage);
        if (selection.source != TextureSource.CUSTOM || !TextureFileService.isValidLogicalName(selection.customName)) {
            return;
        }
        Path selectedFile = files.resolveSavedTexture(usage, selection.customName);
        if (!Files.isRegularFile(selectedFile)) {
            return;
        }
        canvas = files.load(usage, selection.customName);
        currentName = selection.customName;
        config.gui.editorResolution = canvas.resolution();
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every window resize, so old widgets are removed first; the boxes are
        // refilled from alpha, canvas.resolution() and currentName, not from what was typed.
        clearWidgets();

        // For an 854x480 window: toolLeft 594, canvasRight 582, canvasBottom 444, panelWidth
        // max(190, 244) = 244 and third max(52, 236 / 3) = 78.
        toolLeft = Math.max(TOOL_PANEL_WIDTH, width - TOOL_PANEL_WIDTH);
        canvasLeft = 12;
        canvasTop = 34;
        // Keeps the viewport at least 64 pixels in each direction on very small windows.
        canvasRight = Math.max(canvasLeft + 64, toolLeft - 12);
        canvasBottom = Math.max(canvasTop + 64, height - 36);

        int x = toolLeft + 8;
        int panelWidth = Math.max(190, width - toolLeft - 16);
        int third = Math.max(52, (panelWidth - 8) / 3);
        int y = 30;

        drawButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.draw"), button -> setTool(Tool.DRAW))
                .bounds(x, y, third, 20).build());
        pickerButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.eyedropper"), button -> setTool(Tool.EYEDROPPER))
                .bounds(x + third + 4, y, third, 20).build());
        selectionButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.select"), button -> setTool(Tool.SELECT))
                .bounds(x + (third + 4) * 2, y, third, 20).build());
        y += 27;

        // The slider reports with fromText false, so the box is rewritten to match; the box
        // responder passes true, so text being typed is left alone.
        alphaSlider = addRenderableWidget(new AlphaSlider(x, y, panelWidth - 74, 20, alpha, value -> setAlpha(value, false)));
        alphaBox = addRenderableWidget(new EditBox(font, x + panelWidth - 70, y, 70, 20, components.translatable("label.itembeacon.alpha")));
        // Three characters are enough for 255.
        alphaBox.setMaxLength(3);
        alphaBox.setValue(Integer.toString(alpha));
        alphaBox.setResponder(this::alphaTextChanged);
        y += 27;

        // A typed value takes effect only through the Resize button beside it.
        resolutionBox = addRenderableWidget(new EditBox(font, x, y, panelWidth - 74, 20, components.translatable("option.itembeacon.editor_resolution")));
        resolutionBox.setMaxLength(3);
        resolutionBox.setValue(Integer.toString(canvas.resolution()));
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.resize"), button -> requestResize())
                .bounds(x + panelWidth - 70, y, 70, 20).build());
        y += 27;

        int half = (panelWidth - 4) / 2;
        // Status changes only when the canvas reports that an undo actually happened; the button's
        // enabled state is refreshed every frame.
        undoButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.undo"), button -> {
            if (canvas.undo()) {
                setStatusKey("undo");
            }
        }).bounds(x, y, half, 20).build());
        redoButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.redo"), button -> {
            if (canvas.redo()) {
                setStatusKey("redo");
            }
        }).bounds(x + half + 4, y, half, 20).build());
        y += 24;

        // Fill, Clear and Copy share selectionAction and differ only in its two flags.
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.fill"), button -> selectionAction(false, false))
                .bounds(x, y, third, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.clear"), button -> selectionAction(true, false))
                .bounds(x + third + 4, y, third, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.copy"), button -> selectionAction(false, true))
                .bounds(x + (third + 4) * 2, y, third, 20).build());
        y += 24;

        // With panelWidth 244 each of the four buttons is (244 - 12) / 4 = 58 wide, never under
        // 42.
        int quarter = Math.max(42, (panelWidth - 12) / 4);
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.cut"), button -> cutSelection())
                .bounds(x, y, quarter, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.paste"), button -> beginPaste())
                .bounds(x + quarter + 4, y, quarter, 20).build());
        // Commit and Cancel are enabled only while a paste preview exists; see
        // updateActionButtons.
        commitPasteButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.commit"), button -> commitPaste())
                .bounds(x + (quarter + 4) * 2, y, quarter, 20).build());
        cancelPasteButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.cancel"), button -> cancelPaste())
                .bounds(x + (quarter + 4) * 3, y, quarter, 20).build());
        y += 29;

        nameBox = addRenderableWidget(new EditBox(font, x, y, panelWidth, 20, components.translatable("hint.itembeacon.texture_name")));
        nameBox.setMaxLength(100);
        nameBox.setHint(components.translatable("hint.itembeacon.texture_name"));
        // A new, unsaved canvas starts with the suggested name "texture".
        nameBox.setValue(currentName.isBlank() ? "texture" : currentName);
        y += 24;

        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.save"), button -> requestSave(false))
                .bounds(x, y, half, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.save_as"), button -> requestSave(true))
                .bounds(x + half + 4, y, half, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.previous"), button -> cycleSaved(-1))
                .bounds(x, y, third, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.load"), button -> loadSelectedSaved())
                .bounds(x + third + 4, y, third, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.next"), button -> cycleSaved(1))
                .bounds(x + (third + 4) * 2, y, third, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.rename"), button -> requestRename())
                .bounds(x, y, half, 20).build());
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.delete"), button -> requestDelete())
                .bounds(x + half + 4, y, half, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.export_png"), button -> requestExport())
                .bounds(x, y, half, 20).build());
        // Only shows the drop hint; importing itself starts in onFilesDrop.
        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.import_png"), button -> setStatusKey("drop_png"))
                .bounds(x + half + 4, y, half, 20).build());
        y += 24;

        vanillaTextureButton = addRenderableWidget(Button.builder(components.translatable("button.itembeacon.use_vanilla_texture"), button -> selectNextVanillaTexture())
                .bounds(x, y, panelWidth, 20).build());

        addRenderableWidget(Button.builder(components.translatable("button.itembeacon.done"), button -> onClose())
                .bounds((width - 120) / 2, height - 28, 120, 20).build());

        // The widgets were just rebuilt, so their enabled states and the vanilla label must be set
        // again.
        updateToolButtons();
        updateActionButtons();
        updateVanillaButton();
    }

    /**
     * Text that is empty, not a number or outside 0..255, such as "300", turns the box red and
     * leaves alpha unchanged.
     */
    private void alphaTextChanged(String value) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed < 0 || parsed > 255) {
                // Thrown so range errors share the parse-error path.
                throw new NumberFormatException();
            }
            alphaBox.setTextColor(0xFFE0E0E0);
            // fromText true avoids rewriting the box while the user types; "007" stays as typed
            // while alpha becomes 7.
            setAlpha(parsed, true);
        } catch (NumberFormatException ignored) {
            alphaBox.setTextColor(0xFFFF7070);
        }
    }

    private void setAlpha(int value, boolean fromText) {
        // The null checks let this run before init has created the widgets.
        alpha = Math.max(0, Math.min(255, value));
        if (!fromText && alphaBox != null) {
            alphaBox.setTextColor(0xFFE0E0E0);
            alphaBox.setValue(Integer.toString(alpha));
        }
        if (alphaSlider != null) {
            // The slider ignores values it already shows.
            alphaSlider.setAlpha(alpha);
        }
    }

    /**
     * Switching tools cancels any stroke or selection drag in progress, so the next drag cannot
     * carry on an old action.
     */
    private void setTool(Tool nextTool) {
        tool = nextTool;
        drawingButton = -1;
        selecting = false;
        updateToolButtons();
    }

    private void updateToolButtons() {
        // The active tool's button is disabled to mark it.
        if (drawButton != null) drawButton.active = tool != Tool.DRAW;
        if (pickerButton != null) pickerButton.active = tool != Tool.EYEDROPPER;
        if (selectionButton != null) selectionButton.active = tool != Tool.SELECT;
    }

    /**
     * Runs every frame from extractRenderState and right after paste actions, since strokes and
     * undo change what the canvas can do.
     */
    private void updateActionButtons() {
        if (undoButton != null) undoButton.active = canvas.canUndo();
        if (redoButton != null) redoButton.active = canvas.canRedo();
        boolean preview = canvas.pastePreview().isPresent();
        if (commitPasteButton != null) commitPasteButton.active = preview;
        if (cancelPasteButton != null) cancelPasteButton.active = preview;
    }

    /**
     * Validates the typed size, skips an unchanged one, and applies a change only after the
     * resolution_warning confirmation.
     */
    private void requestResize() {
        int resolution;
        try {
            resolution = Integer.parseInt(resolutionBox.getValue().trim());
            if (resolution < TextureCanvas.MIN_RESOLUTION || resolution > TextureCanvas.MAX_RESOLUTION) {
                throw new NumberFormatException();
            }
            resolutionBox.setTextColor(0xFFE0E0E0);
        } catch (NumberFormatException exception) {
            resolutionBox.setTextColor(0xFFFF7070);
            setErrorKey("resolution_invalid");
            return;
        }
        if (resolution == canvas.resolution()) {
            setStatusKey("resolution_unchanged");
            return;
        }
        // Copied into an effectively final local so the lambda can capture it.
        int requested = resolution;
        showConfirm(components.translatable("screen.itembeacon.confirm_resolution"),
                components.translatable("message.itembeacon.resolution_warning"),
                components.translatable("button.itembeacon.change"), components.translatable("button.itembeacon.cancel"), accepted -> {
                    if (accepted) {
                        // Resetting zoom and pan matters because the cell size and origin both
                        // depend on the resolution.
                        canvas.resizeClear(requested);
                        config.gui.editorResolution = requested;
                        resolutionBox.setValue(Integer.toString(requested));
                        ItemBeaconConfigGui.notifyEditingConfigChanged();
                        zoom = 1.0;
                        panX = 0;
                        panY = 0;
                        setStatusKey("canvas_created", requested, requested);
                    } else {
                        // On Cancel the box shows the current resolution again, so it never
                        // displays a size that was not applied.
                        resolutionBox.setValue(Integer.toString(canvas.resolution()));
                    }
                });
    }

    /**
     * Copy wins over erase when both flags are set; with both false the selection is filled with
     * the current alpha.
     */
    private void selectionAction(boolean erase, boolean copy) {
        if (canvas.selection().isEmpty()) {
            setErrorKey("selection_required");
            return;
        }
        if (copy) {
            canvas.copySelection();
            setStatusKey("selection_copied");
        } else if (erase) {
            canvas.eraseSelection();
            setStatusKey("selection_cleared");
        } else {
            canvas.fillSelection(alpha);
            setStatusKey("selection_filled", alpha);
        }
    }

    private void cutSelection() {
        if (canvas.cutSelection().isPresent()) {
            setStatusKey("selection_cut");
        } else {
            setErrorKey("selection_required");
        }
    }

    private void beginPaste() {
        // The preview starts at the selection's top-left cell, or at the canvas centre, (8, 8) for
        // a 16-pixel canvas, when nothing is selected.
        int x = canvas.selection().map(TextureCanvas.Selection::x).orElse(canvas.resolution() / 2);
        int y = canvas.selection().map(TextureCanvas.Selection::y).orElse(canvas.resolution() / 2);
        if (canvas.beginPaste(x, y)) {
            setStatusKey("paste_active");
        } else {
            setErrorKey("clipboard_empty");
        }
        // Refreshes the buttons at once instead of waiting for the next frame.
        updateActionButtons();
    }

    private void commitPaste() {
        if (canvas.commitPaste()) {
            setStatusKey("paste_committed");
        } else {
            setStatusKey("paste_no_changes");
        }
        updateActionButtons();
    }

    private void cancelPaste() {
        if (canvas.cancelPaste()) {
            setStatusKey("paste_cancelled");
        }
        updateActionButtons();
    }

    private void requestSave(boolean saveAs) {
        // Plain Save reuses currentName when there is one; Save As, or a canvas not yet saved,
        // takes the name box.
        String requested = saveAs || currentName.isBlank() ? nameBox.getValue() : currentName;
        String name;
        try {
            name = TextureFileService.normalizeLogicalName(requested);
            nameBox.setTextColor(0xFFE0E0E0);
        } catch (IllegalArgumentException | SecurityException exception) {
            nameBox.setTextColor(0xFFFF7070);
            setErrorKey("invalid_filename");
            return;
        }
        // Existence is checked here and an existing file is written only after confirmation, with
        // overwrite set to true.
        if (Files.exists(files.resolveSavedTexture(usage, name))) {
            showConfirm(components.translatable("screen.itembeacon.confirm_overwrite"),
                    components.translatable("message.itembeacon.overwrite_warning"),
                    components.translatable("button.itembeacon.overwrite"), components.translatable("button.itembeacon.cancel"), accepted -> {
                        if (accepted) performSave(name, true);
                    });
        } else {
            performSave(name, false);
        }
    }

    /**
     * State changes only after files.save returns, so a failed save leaves currentName and the
     * config as they were.
     */
    private void performSave(String name, boolean overwrite) {
        try {
            files.save(usage, name, canvas, overwrite);
            currentName = name;
            nameBox.setValue(name);
            chooseCustomTexture(name);
            // The list is refreshed before indexOf so the new file is in it and becomes the
            // selected entry.
            refreshSavedNames();
            savedIndex = savedNames.indexOf(name);
            setStatusKey("saved", name);
        } catch (IOException | RuntimeException exception) {
            setErrorKey("save_failed", exception.getMessage());
        }
    }

    /**
     * Makes name the configured custom texture for this usage and records the canvas resolution
     * along with it.
     */
    private void chooseCustomTexture(String name) {
        ItemBeaconConfig.TextureSelection selection = selectionFor(config, usage);
        selection.source = TextureSource.CUSTOM;
        selection.customName = name;
        config.gui.editorResolution = canvas.resolution();
        ItemBeaconConfigGui.notifyEditingConfigChanged();
        updateVanillaButton();
    }

    private void selectNextVanillaTexture() {
        // A vanillaId not in the list gives index -1, so the first preset is chosen; otherwise the
        // next wraps around, e.g. spark_0 (2) to soul_0 (3) and soul_0 to (3 + 1) % 4 = 0,
        // generic_0; BEACON has one preset, so it never changes.
        String[] presets = vanillaPresets(usage);
        ItemBeaconConfig.TextureSelection selection = selectionFor(config, usage);
        int current = -1;
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].equals(selection.vanillaId)) {
                current = i;
                break;
            }
        }
        String selected = presets[(current + 1) % presets.length];
        // customName is left as it was, so a later Save or Load can switch back to CUSTOM.
        selection.source = TextureSource.VANILLA;
        selection.vanillaId = selected;
        ItemBeaconConfigGui.notifyEditingConfigChanged();
        updateVanillaButton();
        setStatusKey("vanilla_selected", selected);
    }

    private void updateVanillaButton() {
        if (vanillaTextureButton == null) {
            return;
        }
        ItemBeaconConfig.TextureSelection selection = selectionFor(config, usage);
        // Shows the short preset name only while the source is VANILLA.
        Component label = selection.source == TextureSource.VANILLA
                ? components.translatable("button.itembeacon.vanilla_selected", shortTextureName(selection.vanillaId))
                : components.translatable("button.itembeacon.use_vanilla_texture");
        vanillaTextureButton.setMessage(label);
    }

    /**
     * "minecraft:textures/particle/spark_0.png" becomes "spark_0"; null or blank gives "default".
     */
    private static String shortTextureName(String id) {
        if (id == null || id.isBlank()) {
            return "default";
        }
        int slash = id.lastIndexOf('/');
        String value = slash >= 0 ? id.substring(slash + 1) : id;
        return value.endsWith(".png") ? value.substring(0, value.length() - 4) : value;
    }

    private static String[] vanillaPresets(TextureUsage usage) {
        // Switch expressions over an enum must cover every constant, so a new TextureUsage needs a
        // case here and in selectionFor.
        return switch (usage) {
            case BEACON -> new String[]{"minecraft:textures/entity/beacon_beam.png"};
            case RISING_PARTICLE, WISP_PARTICLE -> new String[]{
                    "minecraft:textures/particle/generic_0.png",
                    "minecraft:textures/particle/effect_0.png",
                    "minecraft:textures/particle/spark_0.png",
                    "minecraft:textures/particle/soul_0.png"
            };
        };
    }

    /**
     * Keeps the selected entry by name across the reload, falling back to currentName and then to
     * the first entry: with b selected in [a, b, c], deleting a gives [b, c] and index 0, still b.
     */
    private void refreshSavedNames() throws IOException {
        String selected = selectedSavedName();
        savedNames.clear();
        savedNames.addAll(files.list(usage));
        if (savedNames.isEmpty()) {
            savedIndex = -1;
        } else {
            int restored = selected == null ? -1 : savedNames.indexOf(selected);
            if (restored < 0 && !currentName.isBlank()) {
                restored = savedNames.indexOf(currentName);
            }
            savedIndex = restored >= 0 ? restored : 0;
        }
    }

    private String selectedSavedName() {
        // Returns null for -1 and for any index the list no longer covers.
        return savedIndex >= 0 && savedIndex < savedNames.size() ? savedNames.get(savedIndex) : null;
    }

    private void cycleSaved(int direction) {
        if (savedNames.isEmpty()) {
            setErrorKey("no_saved_for_usage", usage.directoryName());
            return;
        }
        // floorMod wraps both ways: from index 0 with direction -1 over three names it gives 2.
        savedIndex = Math.floorMod(savedIndex + direction, savedNames.size());
        // Cycling only fills the name box; the canvas changes only through Load.
        nameBox.setValue(savedNames.get(savedIndex));
        setStatusKey("saved_selected", savedNames.get(savedIndex));
    }

    private void loadSelectedSaved() {
        String name = selectedSavedName();
        if (name == null) {
            setErrorKey("no_saved_selected");
            return;
        }
        try {
            // The canvas is replaced only if the load succeeds; the view reset that follows suits
            // the new resolution.
            canvas = files.load(usage, name);
            currentName = name;
            nameBox.setValue(name);
            resolutionBox.setValue(Integer.toString(canvas.resolution()));
            zoom = 1.0;
            panX = 0;
            panY = 0;
            chooseCustomTexture(name);
            setStatusKey("loaded", name);
        } catch (IOException | RuntimeException exception) {
            setErrorKey("load_failed", exception.getMessage());
        }
    }

    /**
     * Renames the file in currentName to the name box's value, confirming first when the target
     * exists.
     */
    private void requestRename() {
        if (currentName.isBlank()) {
            setErrorKey("rename_requires_saved");
            return;
        }
        String newName;
        try {
            newName = TextureFileService.normalizeLogicalName(nameBox.getValue());
        } catch (IllegalArgumentException | SecurityException exception) {
            setErrorKey("invalid_filename");
            return;
        }
        if (newName.equals(currentName)) {
            setStatusKey("same_name");
            return;
        }
        // Existence is checked once here and passed on as the overwrite flag.
        boolean exists = Files.exists(files.resolveSavedTexture(usage, newName));
        // Shared by the confirm path and the direct path so both rename the same way.
        Runnable rename = () -> performRename(newName, exists);
        if (exists) {
            showConfirm(components.translatable("screen.itembeacon.confirm_overwrite"),
                    components.translatable("message.itembeacon.overwrite_warning"),
                    components.translatable("button.itembeacon.overwrite"), components.translatable("button.itembeacon.cancel"), accepted -> {
                        if (accepted) rename.run();
                    });
        } else {
            rename.run();
        }
    }

    private void performRename(String newName, boolean overwrite) {
        try {
            files.rename(usage, currentName, newName, overwrite);
            currentName = newName;
            // The config selection follows the new name, so the configured texture keeps pointing
            // at a file that still exists.
            chooseCustomTexture(newName);
            refreshSavedNames();
            savedIndex = savedNames.indexOf(newName);
            setStatusKey("renamed", newName);
        } catch (IOException | RuntimeException exception) {
            setErrorKey("rename_failed", exception.getMessage());
        }
    }

    private void requestDelete() {
        // The open texture is the target when there is one; otherwise the entry picked with
        // Previous/Next.
        String name = currentName.isBlank() ? selectedSavedName() : currentName;
        if (name == null) {
            setErrorKey("no_saved_selected");
            return;
        }
        showConfirm(components.translatable("screen.itembeacon.confirm_delete"),
                components.translatable("message.itembeacon.delete_warning"),
                components.translatable("button.itembeacon.delete"), components.translatable("button.itembeacon.cancel"), accepted -> {
                    if (accepted) performDelete(name);
                });
    }

    private void performDelete(String name) {
        try {
            // A false result means nothing was deleted; the error is shown and no state changes.
            if (!files.delete(usage, name)) {
                setErrorKey("texture_missing", name);
                return;
            }
            if (name.equals(currentName)) {
                currentName = "";
            }
            ItemBeaconConfig.TextureSelection selection = selectionFor(config, usage);
            // Deleting the configured custom texture switches this usage to VANILLA with an empty
            // customName; vanillaId is kept.
            if (selection.source == TextureSource.CUSTOM && name.equals(selection.customName)) {
                selection.source = TextureSource.VANILLA;
                selection.customName = "";
                ItemBeaconConfigGui.notifyEditingConfigChanged();
                updateVanillaButton();
            }
            // Refreshed last so the selection falls on a name that still exists.
            refreshSavedNames();
            setStatusKey("deleted", name);
        } catch (IOException | RuntimeException exception) {
            setErrorKey("delete_failed", exception.getMessage());
        }
    }

    private void requestExport() {
        String base;
        try {
            // A name the service rejects does not block the export; the file is named
            // "itembeacon-texture.png".
            base = TextureFileService.normalizeLogicalName(nameBox.getValue());
        } catch (IllegalArgumentException | SecurityException exception) {
            base = "itembeacon-texture";
        }
        // Exports go to itembeacon-exports/<usage directory> under the game directory, not into
        // the texture store.
        Path output = PlatformPaths.gameDir().resolve("itembeacon-exports").resolve(usage.directoryName()).resolve(base + ".png");
        if (Files.exists(output)) {
            // base is reassigned in the catch, so the lambda needs a final copy.
            String finalBase = base;
            showConfirm(components.translatable("screen.itembeacon.confirm_overwrite"),
                    components.translatable("message.itembeacon.overwrite_warning"),
                    components.translatable("button.itembeacon.overwrite"), components.translatable("button.itembeacon.cancel"), accepted -> {
                        if (accepted) performExport(finalBase, true);
                    });
        } else {
            performExport(base, false);
        }
    }

    private void performExport(String base, boolean overwrite) {
        // Rebuilt exactly as in requestExport; the two paths must stay identical so the confirmed
        // file is the one written.
        Path output = PlatformPaths.gameDir().resolve("itembeacon-exports").resolve(usage.directoryName()).resolve(base + ".png");
        try {
            files.exportPng(output, canvas, overwrite);
            setStatusKey("exported", output);
        } catch (IOException | RuntimeException exception) {
            setErrorKey("export_failed", exception.getMessage());
        }
    }

    /**
     * Only the first dropped file is used, and its extension is checked case-insensitively, so
     * "A.PNG" passes.
     */
    public void onFilesDrop(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        Path input = paths.getFirst();
        // getFileName is null for a root path, and the empty name then fails the extension check.
        String filename = input.getFileName() == null ? "" : input.getFileName().toString();
        if (!filename.toLowerCase(Locale.ROOT).endsWith(".png")) {
            setErrorKey("png_only");
            return;
        }
        beginImport(input);
    }

    /**
     * Checks run in order: a regular file of at most 64 MiB, inspectPng, an ImageIO decode, the
     * alpha mode, an oversize confirmation, then the square choice.
     */
    private void beginImport(Path input) {
        try {
            // A directory or other non-regular path is reported with the same too-large message.
            if (!Files.isRegularFile(input) || Files.size(input) > MAX_IMPORT_FILE_BYTES) {
                setErrorKey("png_too_large");
                return;
            }
            TextureFileService.inspectPng(input);
            // ImageIO.read returns null when no reader recognises the data, which is reported as
            // unreadable.
            BufferedImage image = ImageIO.read(input.toFile());
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1) {
                setErrorKey("png_unreadable");
                return;
            }
            // Images with any sampled pixel below full opacity keep their own alpha; fully opaque
            // ones are mapped through INVERTED_LINEAR_LUMINANCE.
            PngAlphaMode alphaMode = hasUsefulAlpha(image)
                    ? PngAlphaMode.SOURCE_ALPHA
                    : PngAlphaMode.INVERTED_LINEAR_LUMINANCE;
            // Larger than MAX_RESOLUTION on either side means it goes ahead only if the player
            // accepts scaling down; Cancel ends the import silently.
            if (image.getWidth() > TextureCanvas.MAX_RESOLUTION || image.getHeight() > TextureCanvas.MAX_RESOLUTION) {
                showConfirm(components.translatable("screen.itembeacon.texture_editor"),
                        components.translatable("message.itembeacon.scale_import_warning"),
                        components.translatable("button.itembeacon.scale"), components.translatable("button.itembeacon.cancel"), accepted -> {
                            if (accepted) {
                                chooseImportSquarePolicy(input, image, OversizePolicy.SCALE_DOWN, alphaMode);
                            }
                        });
            } else {
                chooseImportSquarePolicy(input, image, OversizePolicy.REJECT, alphaMode);
            }
        } catch (IOException | RuntimeException exception) {
            setErrorKey("import_inspect_failed", exception.getMessage());
        }
    }

    /**
     * Square images go straight to performImport with SquarePolicy.REJECT; others open a choice
     * screen whose crop and pad callbacks carry the same policies, and Cancel there imports
     * nothing.
     */
    private void chooseImportSquarePolicy(Path input, BufferedImage image,
                                          OversizePolicy oversizePolicy, PngAlphaMode alphaMode) {
        if (image.getWidth() == image.getHeight()) {
            performImport(input, SquarePolicy.REJECT, oversizePolicy, alphaMode);
            return;
        }
        if (minecraft != null) {
            SimpleGuiMinecraftCompat.setScreen(minecraft, new ImportSquareChoiceScreen(this,
                    () -> performImport(input, SquarePolicy.CENTRAL_CROP, oversizePolicy, alphaMode),
                    () -> performImport(input, SquarePolicy.TRANSPARENT_PAD, oversizePolicy, alphaMode)));
        }
    }

    private void performImport(Path input, SquarePolicy squarePolicy, OversizePolicy oversizePolicy,
                               PngAlphaMode alphaMode) {
        try {
            // The canvas is replaced only if importPng returns normally.
            canvas = files.importPng(input, new TextureFileService.ImportOptions(
                    squarePolicy, oversizePolicy, alphaMode));
            config.gui.editorResolution = canvas.resolution();
            resolutionBox.setValue(Integer.toString(canvas.resolution()));
            String filename = input.getFileName().toString();
            // The file name minus ".png" is offered as the save name only when it is a valid
            // logical name.
            String logical = filename.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? filename.substring(0, filename.length() - 4) : filename;
            if (TextureFileService.isValidLogicalName(logical)) {
                nameBox.setValue(logical);
            }
            // Cleared so a later Save takes the name box and never overwrites the file that was
            // open before.
            currentName = "";
            zoom = 1.0;
            panX = 0;
            panY = 0;
            ItemBeaconConfigGui.notifyEditingConfigChanged();
            setStatusKey("imported_detail", canvas.resolution(), canvas.resolution());
        } catch (IOException | RuntimeException exception) {
            setErrorKey("import_failed", exception.getMessage());
        }
    }

    // Samples at most about 256x256 pixels and reports whether any of them is not fully opaque.
    private static boolean hasUsefulAlpha(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // A 1024x512 image gives steps 4 and 2, so 256x256 pixels are checked; sides under 256 use
        // step 1, and a non-opaque pixel between samples goes unseen.
        int stepX = Math.max(1, width / 256);
        int stepY = Math.max(1, height / 256);
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                // The unsigned shift by 24 leaves the alpha byte of the ARGB value.
                if (((image.getRGB(x, y) >>> 24) & 0xFF) != 255) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing, and never calls callback, when there is no client.
     */
    private void showConfirm(Component title, Component message, Component yes, Component no, BooleanConsumer callback) {
        if (minecraft == null) {
            return;
        }
        SimpleGuiMinecraftCompat.setScreen(minecraft, new ConfirmScreen(accepted -> {
            // The editor is put back before callback runs, so the status and widget changes it
            // makes land on the visible screen.
            SimpleGuiMinecraftCompat.setScreen(minecraft, this);
            callback.accept(accepted);
        }, title, message, yes, no));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // Outer panel, tool panel, frame, then the checkerboard, all behind the widgets.
        graphics.fill(5, 5, width - 5, height - 5, 0xDD11161C);
        graphics.fill(toolLeft, 6, width - 6, height - 35, 0xE21B232C);
        graphics.outline(5, 5, width - 10, height - 10, 0xFF6C8CA2);
        drawCanvasBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Run every frame because strokes and undo change canvas state without touching the
        // buttons.
        updateActionButtons();
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        // The texture is drawn before super renders the widgets, so the widgets stay on top.
        drawCanvas(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        int labelX = toolLeft + 9;
        graphics.text(font, components.translatable("label.itembeacon.tool").getString() + ": " + components.translatable(tool.translationKey).getString()
                        + " | " + components.translatable("label.itembeacon.alpha").getString() + ": " + alpha, labelX, 18, 0xFFDCE9F1,
                false);
        String saved = selectedSavedName();
        graphics.text(font, components.translatable("label.itembeacon.saved_textures").getString() + ": " + (saved == null ? "-" : saved + ".png"),
                labelX, Math.min(height - 55, 330), 0xFFAFC0CB, false);
        // The wrap width never drops below 100 pixels, even when the panel is squeezed.
        graphics.textWithWordWrap(font, status, labelX, Math.min(height - 43, 347), Math.max(100, width - labelX - 12), statusColor, false);
    }

    private void drawCanvasBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(canvasLeft, canvasTop, canvasRight, canvasBottom, 0xFF252B31);
        int checker = 8;
        // Eight-pixel squares alternate by the parity of column plus row; the last row and column
        // are clipped at the viewport edge.
        for (int y = canvasTop; y < canvasBottom; y += checker) {
            for (int x = canvasLeft; x < canvasRight; x += checker) {
                int shade = (((x - canvasLeft) / checker + (y - canvasTop) / checker) & 1) == 0 ? 0xFF4A4E52 : 0xFF34383C;
                graphics.fill(x, y, Math.min(x + checker, canvasRight), Math.min(y + checker, canvasBottom), shade);
            }
        }
        graphics.outline(canvasLeft, canvasTop, canvasRight - canvasLeft, canvasBottom - canvasTop, 0xFF93AABC);
    }

    private void drawCanvas(GuiGraphicsExtractor graphics) {
        int cell = cellSize();
        int originX = canvasOriginX(cell);
        int originY = canvasOriginY(cell);
        int resolution = canvas.resolution();
        // Everything below is clipped to the viewport until disableScissor.
        graphics.enableScissor(canvasLeft, canvasTop, canvasRight, canvasBottom);

        // Only the pixels visible inside the viewport are drawn.
        int startX = Math.max(0, (canvasLeft - originX) / Math.max(1, cell));
        int startY = Math.max(0, (canvasTop - originY) / Math.max(1, cell));
        // The end rounds up so partly visible cells are drawn: with canvasLeft 12, originX -30 and
        // cell 20, startX is 42 / 20 = 2, the cell at screen x 10 to 30.
        int endX = Math.min(resolution, (canvasRight - originX + cell - 1) / Math.max(1, cell));
        int endY = Math.min(resolution, (canvasBottom - originY + cell - 1) / Math.max(1, cell));
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                int alphaValue = canvas.alphaAt(x, y);
                // Transparent pixels are skipped and show the checkerboard.
                if (alphaValue <= 0) continue;
                int left = originX + x * cell;
                int top = originY + y * cell;
                // White with the pixel's alpha in the top byte: alpha 128 gives 0x80FFFFFF.
                graphics.fill(left, top, left + cell, top + cell, alphaValue << 24 | 0x00FFFFFF);
            }
        }

        canvas.pastePreview().ifPresent(preview -> {
            TextureCanvas.ClipboardData data = preview.data();
            for (int dataY = 0; dataY < data.height(); dataY++) {
                for (int dataX = 0; dataX < data.width(); dataX++) {
                    int targetX = preview.x() + dataX;
                    int targetY = preview.y() + dataY;
                    // Preview cells falling outside the texture are not drawn.
                    if (targetX < 0 || targetY < 0 || targetX >= resolution || targetY >= resolution) continue;
                    // Clamped to 70..220 so clear clipboard cells still show and opaque ones do
                    // not fully hide the pixels beneath.
                    int previewAlpha = Math.max(70, Math.min(220, data.alphaAt(dataX, dataY)));
                    int targetLeft = originX + targetX * cell;
                    int targetTop = originY + targetY * cell;
                    graphics.fill(targetLeft, targetTop, targetLeft + cell, targetTop + cell, previewAlpha << 24 | 0x0066FFFF);
                }
            }
            // The outline covers the whole clipboard even where it overhangs the texture; the
            // scissor trims it at the viewport.
            graphics.outline(originX + preview.x() * cell, originY + preview.y() * cell,
                    data.width() * cell, data.height() * cell, 0xFFFFFF55);
        });

        canvas.selection().ifPresent(selection -> graphics.outline(
                originX + selection.x() * cell,
                originY + selection.y() * cell,
                selection.width() * cell,
                selection.height() * cell,
                0xFFFFD85A));

        // Grid lines appear only when cells are at least 5 pixels, and are drawn more strongly
        // from 10 pixels up.
        if (cell >= 5) {
            int gridColor = cell >= 10 ? 0x55708088 : 0x33708088;
            for (int x = 0; x <= resolution; x++) {
                int px = originX + x * cell;
                // Lines outside the viewport are skipped, and each line is cut to the part of the
                // texture inside it.
                if (px < canvasLeft || px > canvasRight) continue;
                graphics.verticalLine(px, Math.max(originY, canvasTop), Math.min(originY + resolution * cell, canvasBottom), gridColor);
            }
            for (int y = 0; y <= resolution; y++) {
                int py = originY + y * cell;
                if (py < canvasTop || py > canvasBottom) continue;
                graphics.horizontalLine(Math.max(originX, canvasLeft), Math.min(originX + resolution * cell, canvasRight), py, gridColor);
            }
        }
        graphics.outline(originX, originY, resolution * cell, resolution * cell, 0xFFFFFFFF);
        // Paired with the enableScissor above; later widget drawing would be clipped without it.
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Clicks outside the viewport belong to the widgets.
        if (!insideCanvas(click.x(), click.y())) {
            return super.mouseClicked(click, doubled);
        }
        // A middle press pans from anywhere in the viewport, even off the texture.
        if (click.button() == 2) {
            panning = true;
            return true;
        }
        int[] pixel = pixelAt(click.x(), click.y());
        // A press in the viewport but off the texture is consumed and does nothing.
        if (pixel == null) {
            return true;
        }
        TextureCanvas.PastePreview preview = canvas.pastePreview().orElse(null);
        // While a preview exists, a left click only grabs the preview, and a click outside it does
        // nothing, so no tool can act until the paste is committed or cancelled.
        if (preview != null && click.button() == 0) {
            TextureCanvas.ClipboardData data = preview.data();
            if (pixel[0] >= preview.x() && pixel[0] < preview.x() + data.width()
                    && pixel[1] >= preview.y() && pixel[1] < preview.y() + data.height()) {
                draggingPaste = true;
                // A preview at (4, 4) clicked at pixel (6, 5) gives a grab offset of (2, 1).
                pasteGrabX = pixel[0] - preview.x();
                pasteGrabY = pixel[1] - preview.y();
            }
            return true;
        }
        if (tool == Tool.EYEDROPPER && click.button() == 0) {
            setAlpha(canvas.alphaAt(pixel[0], pixel[1]), false);
            setStatusKey("picked_alpha", alpha);
            return true;
        }
        if (tool == Tool.SELECT && click.button() == 0) {
            selecting = true;
            selectionStartX = pixel[0];
            selectionStartY = pixel[1];
            // A press selects one pixel; dragging then grows the rectangle from this anchor.
            canvas.select(pixel[0], pixel[1], pixel[0], pixel[1]);
            return true;
        }
        // Left paints with the current alpha and right erases; the button is remembered so a drag
        // continues the same stroke.
        if (tool == Tool.DRAW && (click.button() == 0 || click.button() == 1)) {
            drawingButton = click.button();
            lastPixelX = pixel[0];
            lastPixelY = pixel[1];
            if (click.button() == 0) {
                canvas.setAlpha(pixel[0], pixel[1], alpha);
            } else {
                canvas.erase(pixel[0], pixel[1]);
            }
            return true;
        }
        // Other buttons are consumed so they do not reach the widgets behind the viewport.
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        // Pans by the raw screen deltas; cell size does not enter into it.
        if (panning && click.button() == 2) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        int[] pixel = pixelAt(click.x(), click.y());
        // Drag positions outside the texture go to the widgets (the alpha slider, a text box), and
        // lastPixel is not updated. On re-entry, the stroke draws a line from the last pixel inside
        // the texture.
        if (pixel == null) return super.mouseDragged(click, dragX, dragY);
        if (draggingPaste && click.button() == 0) {
            // Keeps the grabbed cell under the pointer: grab (2, 1) and pointer at (10, 8) put the
            // preview at (8, 7).
            canvas.movePasteTo(pixel[0] - pasteGrabX, pixel[1] - pasteGrabY);
            return true;
        }
        if (selecting && click.button() == 0) {
            canvas.select(selectionStartX, selectionStartY, pixel[0], pixel[1]);
            return true;
        }
        // The drag must come from the button that started the stroke, so right-dragging cannot
        // continue a left stroke.
        if (drawingButton == click.button() && tool == Tool.DRAW) {
            if (click.button() == 0) {
                // Drawing a line from the last pixel fills the cells skipped when the pointer
                // moves more than one cell between events.
                canvas.drawLine(lastPixelX, lastPixelY, pixel[0], pixel[1], alpha);
            } else if (click.button() == 1) {
                canvas.eraseLine(lastPixelX, lastPixelY, pixel[0], pixel[1]);
            }
            lastPixelX = pixel[0];
            lastPixelY = pixel[1];
            return true;
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any release ends every drag mode, whichever button was lifted.
        drawingButton = -1;
        selecting = false;
        panning = false;
        draggingPaste = false;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!insideCanvas(mouseX, mouseY) || verticalAmount == 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Zoom around the cursor: keep the canvas point under the mouse in place.
        int oldCell = cellSize();
        int oldOriginX = canvasOriginX(oldCell);
        int oldOriginY = canvasOriginY(oldCell);
        // Taken before zoom changes: the fractional texture position under the pointer with the
        // old cell size.
        double logicalX = (mouseX - oldOriginX) / oldCell;
        double logicalY = (mouseY - oldOriginY) / oldCell;
        // Each notch multiplies by 1.25 or 0.8: from 1.0, one notch up gives 1.25; at 32 it stays
        // at 32.
        zoom = Math.max(0.25, Math.min(32.0, zoom * (verticalAmount > 0 ? 1.25 : 0.8)));
        int newCell = cellSize();
        double centreX = (canvasLeft + canvasRight) * 0.5;
        double centreY = (canvasTop + canvasBottom) * 0.5;
        // Solved from newOrigin + logical * newCell = mouse, with newOrigin = centre - resolution
        // * newCell / 2 + pan; integer cells and the rounding in canvasOriginX keep it
        // approximate.
        panX = mouseX - centreX - (logicalX - canvas.resolution() * 0.5) * newCell;
        panY = mouseY - centreY - (logicalY - canvas.resolution() * 0.5) * newCell;
        setStatusKey("zoom", String.format(Locale.ROOT, "%.2f", zoom));
        return true;
    }

    private boolean insideCanvas(double mouseX, double mouseY) {
        // Right and bottom are exclusive, matching the fill bounds of the viewport.
        return mouseX >= canvasLeft && mouseX < canvasRight && mouseY >= canvasTop && mouseY < canvasBottom;
    }

    private int[] pixelAt(double mouseX, double mouseY) {
        int cell = cellSize();
        // floor rather than a cast: 5 pixels left of the origin with cell 20 gives floor(-0.25) =
        // -1 and null, not pixel 0.
        int x = (int) Math.floor((mouseX - canvasOriginX(cell)) / cell);
        int y = (int) Math.floor((mouseY - canvasOriginY(cell)) / cell);
        // null means off the texture; callers use it to ignore the event or hand it to the
        // widgets.
        if (x < 0 || y < 0 || x >= canvas.resolution() || y >= canvas.resolution()) {
            return null;
        }
        return new int[]{x, y};
    }

    /**
     * Fits the texture into the viewport's shorter side, then zooms: with a 570x410 viewport and
     * resolution 16 the fit is 25.625, giving 25 at zoom 1 and 6 at zoom 0.25, never under 1.
     */
    private int cellSize() {
        int viewport = Math.max(1, Math.min(canvasRight - canvasLeft, canvasBottom - canvasTop));
        double fitted = (double) viewport / canvas.resolution();
        return Math.max(1, (int) Math.floor(fitted * zoom));
    }

    private int canvasOriginX(int cell) {
        // Centres the texture and adds pan: canvasLeft 12, canvasRight 582, resolution 16 and cell
        // 25 give (594 - 400) / 2 = 97 plus panX.
        return (int) Math.round((canvasLeft + canvasRight - canvas.resolution() * cell) * 0.5 + panX);
    }

    private int canvasOriginY(int cell) {
        return (int) Math.round((canvasTop + canvasBottom - canvas.resolution() * cell) * 0.5 + panY);
    }

    /**
     * Status and error messages share the key prefix and differ only in colour.
     */
    private void setStatusKey(String suffix, Object... arguments) {
        status = components.translatable("message.itembeacon.editor." + suffix, arguments);
        statusColor = 0xFFB9C9D4;
    }

    private void setErrorKey(String suffix, Object... arguments) {
        status = components.translatable("message.itembeacon.editor." + suffix, arguments);
        statusColor = 0xFFFF7777;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            SimpleGuiMinecraftCompat.setScreen(minecraft, parent);
        }
    }

    /**
     * Returns the selection object held in config itself, so writing its fields changes the
     * editing config directly.
     */
    private static ItemBeaconConfig.TextureSelection selectionFor(ItemBeaconConfig config, TextureUsage usage) {
        return switch (usage) {
            case BEACON -> config.beacon.texture;
            case RISING_PARTICLE -> config.risingParticle.texture;
            case WISP_PARTICLE -> config.wispParticle.texture;
        };
    }

    /**
     * Each tool carries the key of its button label, reused in the panel's "Tool:" line.
     */
    private enum Tool {
        DRAW("button.itembeacon.draw"),
        EYEDROPPER("button.itembeacon.eyedropper"),
        SELECT("button.itembeacon.select");

        private final String translationKey;

        Tool(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * A 0..1 slider mapped to alpha 0..255 that reports user moves through listener.
     */
    private static final class AlphaSlider extends AbstractSliderButton {
        private final IntConsumer listener;
        private boolean updating;

        private AlphaSlider(int x, int y, int width, int height, int alpha, IntConsumer listener) {
            // Starts at alpha / 255, so 255 puts the handle at the right end.
            super(x, y, width, height, components.empty(), alpha / 255.0);
            this.listener = listener;
            updateMessage();
        }

        private void setAlpha(int alpha) {
            double next = Math.max(0.0, Math.min(1.0, alpha / 255.0));
            // Values equal to the current one within a tiny tolerance are ignored, so an alpha set
            // by the slider is not fed back into it.
            if (Math.abs(value - next) < 0.000001) {
                return;
            }
            // applyValue skips the listener while updating is set.
            updating = true;
            value = next;
            updateMessage();
            updating = false;
        }

        @Override
        protected void updateMessage() {
            // A value of 0.5 shows as Math.round(127.5) = 128.
            setMessage(components.translatable("label.itembeacon.alpha").append(components.literal(": " + Math.round(value * 255.0))));
        }

        @Override
        protected void applyValue() {
            updateMessage();
            if (!updating) {
                // Rounded so a value of 1.0 gives exactly 255.
                listener.accept((int) Math.round(value * 255.0));
            }
        }
    }

    /**
     * Asks how to make a non-square PNG square; the crop and pad buttons first return to the
     * editor and then run the matching import, while Cancel and Escape return without importing.
     */
    private static final class ImportSquareChoiceScreen extends Screen {
        private final TextureEditorScreen editor;
        private final Runnable crop;
        private final Runnable pad;

        private ImportSquareChoiceScreen(TextureEditorScreen editor, Runnable crop, Runnable pad) {
            super(components.translatable("screen.itembeacon.non_square_png"));
            this.editor = editor;
            this.crop = crop;
            this.pad = pad;
        }

        @Override
        protected void init() {
            super.init();
            // 310 is three 100-wide buttons and two 5-pixel gaps, centred.
            int x = (width - 310) / 2;
            int y = height / 2 + 20;
            addRenderableWidget(Button.builder(components.translatable("button.itembeacon.central_crop"), button -> {
                SimpleGuiMinecraftCompat.setScreen(minecraft, editor);
                crop.run();
            }).bounds(x, y, 100, 20).build());
            addRenderableWidget(Button.builder(components.translatable("button.itembeacon.transparent_padding"), button -> {
                SimpleGuiMinecraftCompat.setScreen(minecraft, editor);
                pad.run();
            }).bounds(x + 105, y, 100, 20).build());
            addRenderableWidget(Button.builder(components.translatable("button.itembeacon.cancel"), button -> SimpleGuiMinecraftCompat.setScreen(minecraft, editor))
                    .bounds(x + 210, y, 100, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            graphics.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
            graphics.centeredText(font, components.translatable("message.itembeacon.choose_square_policy"), width / 2, height / 2 - 10, 0xFFD0D0D0);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
        }

        @Override
        public void onClose() {
            if (minecraft != null) {
                SimpleGuiMinecraftCompat.setScreen(minecraft, editor);
            }
        }
    }

    /**
     * Builds text through SimpleGuiTranslations and, when a key comes back untranslated, formats
     * the value from the bundled language JSON itself.
     */
    private static final class TranslatedComponents {
        private static final String FALLBACK_LANGUAGE = "en_us";
        /**
         * One map per language code; computeIfAbsent stores empty maps too, so each language
         * resource is read at most once.
         */
        private static final Map<String, Map<String, String>> LANGUAGE_CACHE = new ConcurrentHashMap<>();

        private MutableComponent translatable(String key, Object... arguments) {
            // A null varargs array is treated as no arguments.
            Object[] safeArguments = arguments == null ? new Object[0] : arguments;
            MutableComponent translated = SimpleGuiTranslations.translate(key, safeArguments);
            // A result whose text equals the key is treated as untranslated.
            if (!translated.getString().equals(key)) {
                return translated;
            }
            // The key was not translated; fall back to the bundled language files.
            String languageCode = currentLanguageCode();
            // The current language is tried first, then en_us unless it already was en_us.
            String fallback = language(languageCode).get(key);
            if (fallback == null && !FALLBACK_LANGUAGE.equals(languageCode)) {
                fallback = language(FALLBACK_LANGUAGE).get(key);
            }
            // With no bundled value the untranslated component is returned, so the key itself is
            // shown.
            if (fallback == null) {
                return translated;
            }
            Object[] renderedArguments = new Object[safeArguments.length];
            for (int index = 0; index < safeArguments.length; index++) {
                Object argument = safeArguments[index];
                // Components are turned into their text first, since String.format would otherwise
                // use their toString.
                renderedArguments[index] = argument instanceof Component component ? component.getString() : argument;
            }
            try {
                return Component.literal(String.format(Locale.ROOT, fallback, renderedArguments));
            } catch (IllegalFormatException ignored) {
                return Component.literal(fallback);
            }
        }

        private MutableComponent literal(String value) {
            return Component.literal(value);
        }

        private MutableComponent empty() {
            return Component.empty();
        }

        private static String currentLanguageCode() {
            try {
                Minecraft client = Minecraft.getInstance();
                // Any missing or blank language setting, or any failure reading it, falls back to
                // en_us; the code is lower-cased to match resource file names.
                if (client == null || client.options == null || client.options.languageCode == null || client.options.languageCode.isBlank()) {
                    return FALLBACK_LANGUAGE;
                }
                return client.options.languageCode.toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {
                return FALLBACK_LANGUAGE;
            }
        }

        private static Map<String, String> language(String languageCode) {
            return LANGUAGE_CACHE.computeIfAbsent(languageCode, TranslatedComponents::readLanguage);
        }

        private static Map<String, String> readLanguage(String languageCode) {
            String path = "/assets/itembeacon/lang/" + languageCode + ".json";
            // Read from the classpath; a missing resource gives an empty map that is still cached.
            try (InputStream input = TextureEditorScreen.class.getResourceAsStream(path)) {
                if (input == null) {
                    return Map.of();
                }
                try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        // Only string values are kept; nested objects, numbers and other JSON
                        // values are dropped.
                        if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                            values.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    // Map.copyOf gives an immutable map, so the shared cached maps cannot be
                    // changed.
                    return values.isEmpty() ? Map.of() : Map.copyOf(values);
                }
            } catch (Throwable ignored) {
                return Map.of();
            }
        }
    }
}
