/*
 * Holds a square grid of one-byte opacity values in row-major order and edits it with pixel, line,
 * rectangle-fill, copy, cut, paste and resize operations. Each editing method compares against the
 * current bytes and, only when something will change, calls rememberForUndo, which pushes a cloned
 * snapshot of resolution, mask and selection onto a bounded undo stack and empties the redo stack.
 * Fill, erase and copy act on the current selection. Paste runs beginPaste, optional moves, then
 * commitPaste or cancelPaste. Arrays crossing the public boundary are cloned in both directions.
 */
package jp.briletec.itembeacon.core;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;

/**
 * Mutable pixel-art canvas with alpha-only tint semantics.
 *
 * <p>RGB is always normalized to white at the API boundary. Each pixel therefore stores one byte:
 * 0 is fully transparent, 255 is the fully opaque source tint, and intermediate values are the
 * opacity multiplier used by the Beacon renderer.</p>
 */
public final class TextureCanvas {
    public static final int MIN_RESOLUTION = 1;
    public static final int MAX_RESOLUTION = 256;
    public static final int DEFAULT_RESOLUTION = 16;
    public static final int DEFAULT_HISTORY_LIMIT = 100;

    /**
     * Side length in pixels; alpha holds resolution * resolution bytes, indexed y * resolution +
     * x.
     */
    private int resolution;
    private byte[] alpha;
    private Selection selection;
    /**
     * The clipboard is untouched by undo, redo and resizeClear.
     */
    private ClipboardData clipboard;
    /**
     * Set by beginPaste and cleared by commitPaste, cancelPaste, undo, redo and resizeClear.
     */
    private PastePreview pastePreview;
    private final int historyLimit;
    /**
     * The oldest state sits at the head and the newest at the tail; undo and redo both take from
     * the tail.
     */
    private final Deque<CanvasState> undoHistory = new ArrayDeque<>();
    private final Deque<CanvasState> redoHistory = new ArrayDeque<>();

    public TextureCanvas() {
        this(DEFAULT_RESOLUTION);
    }

    public TextureCanvas(int resolution) {
        this(resolution, DEFAULT_HISTORY_LIMIT);
    }

    public TextureCanvas(int resolution, int historyLimit) {
        this.resolution = requireResolution(resolution);
        if (historyLimit < 1) {
            throw new IllegalArgumentException("historyLimit must be positive");
        }
        this.historyLimit = historyLimit;
        // Resolution is at most 256 here, so the product cannot overflow.
        this.alpha = new byte[resolution * resolution];
    }

    /** Restores a previously generated alpha mask after validating its exact size. */
    public static TextureCanvas fromAlpha(int resolution, byte[] alpha) {
        Objects.requireNonNull(alpha, "alpha");
        // Building the canvas first rejects an out-of-range resolution before the length check
        // uses it.
        TextureCanvas canvas = new TextureCanvas(resolution);
        if (alpha.length != resolution * resolution) {
            throw new IllegalArgumentException("alpha length does not match resolution");
        }
        // Cloned so later edits to the caller's array do not reach the canvas.
        canvas.alpha = alpha.clone();
        return canvas;
    }

    /** Converts an ARGB raster to an alpha-only canvas by reading only each pixel's alpha channel. */
    public static TextureCanvas fromArgb(int resolution, int[] argb) {
        Objects.requireNonNull(argb, "argb");
        if (argb.length != resolution * resolution) {
            throw new IllegalArgumentException("ARGB length does not match resolution");
        }
        byte[] alpha = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Only the top byte is kept and RGB is discarded, so 0x80FF0000 and 0x80000000 both
            // become 128.
            alpha[i] = (byte) (argb[i] >>> 24 & 0xFF);
        }
        return fromAlpha(resolution, alpha);
    }

    public int resolution() { return resolution; }
    public int historyLimit() { return historyLimit; }

    /** Returns the 0..255 opacity multiplier at a pixel. */
    public int alphaAt(int x, int y) { return Byte.toUnsignedInt(alpha[indexOf(x, y)]); }

    /** Returns a detached row-major copy suitable for persistence or rendering. */
    public byte[] alphaBytes() { return alpha.clone(); }

    /** Exposes the alpha mask as white ARGB pixels. */
    public int[] toWhiteArgb() {
        // Stored alpha 128 becomes 0x80FFFFFF; bytes are read back unsigned, so values above 127
        // keep their 0..255 meaning.
        int[] result = new int[alpha.length];
        for (int i = 0; i < alpha.length; i++) {
            result[i] = Byte.toUnsignedInt(alpha[i]) << 24 | 0x00FFFFFF;
        }
        return result;
    }

    /** Sets one pixel, recording undo only when the value actually changes. */
    public boolean setAlpha(int x, int y, int value) {
        int index = indexOf(x, y);
        // requireAlpha throws for values outside 0..255 before anything is recorded.
        byte next = (byte) requireAlpha(value);
        // A repeated value returns false without an undo entry, so repeated writes do not fill
        // history.
        if (alpha[index] == next) return false;
        rememberForUndo();
        alpha[index] = next;
        return true;
    }

    public boolean erase(int x, int y) { return setAlpha(x, y, 0); }

    /** Draws a Bresenham stroke and records at most one undo entry for the whole operation. */
    public boolean drawLine(int startX, int startY, int endX, int endY, int value) {
        // Both endpoints are checked up front; the stepped points stay within their bounding box,
        // so the loop indexes without further checks.
        requireCoordinates(startX, startY);
        requireCoordinates(endX, endY);
        int safeAlpha = requireAlpha(value);
        int x = startX;
        int y = startY;
        int deltaX = Math.abs(endX - startX);
        int stepX = startX < endX ? 1 : -1;
        int deltaY = -Math.abs(endY - startY);
        int stepY = startY < endY ? 1 : -1;
        // Combined error term with deltaY negative. Example (0,0) to (3,1): deltaX 3, deltaY -1,
        // error 2; the loop plots (0,0), (1,0), (2,1), (3,1), stepping y only when doubledError <=
        // deltaX.
        int error = deltaX + deltaY;
        boolean changed = false;
        boolean historySaved = false;

        while (true) {
            int index = y * resolution + x;
            byte next = (byte) safeAlpha;
            if (alpha[index] != next) {
                // The snapshot is taken before the first changed pixel only, so the whole stroke
                // undoes in one step and an unchanged stroke records nothing.
                if (!historySaved) {
                    rememberForUndo();
                    historySaved = true;
                }
                alpha[index] = next;
                changed = true;
            }
            if (x == endX && y == endY) break;
            int doubledError = error * 2;
            if (doubledError >= deltaY) {
                error += deltaY;
                x += stepX;
            }
            if (doubledError <= deltaX) {
                error += deltaX;
                y += stepY;
            }
        }
        return changed;
    }

    public boolean eraseLine(int startX, int startY, int endX, int endY) {
        return drawLine(startX, startY, endX, endY, 0);
    }

    /** Selects the inclusive rectangle from two drag endpoints, clamped to the current canvas. */
    public Selection select(int startX, int startY, int endX, int endY) {
        // Clamping each edge keeps right >= left and bottom >= top, so width and height are at
        // least 1. Example on 16x16: select(20, 5, 3, -2) gives Selection(3, 0, 13, 6).
        int left = clampCoordinate(Math.min(startX, endX));
        int top = clampCoordinate(Math.min(startY, endY));
        int right = clampCoordinate(Math.max(startX, endX));
        int bottom = clampCoordinate(Math.max(startY, endY));
        // Changing the selection adds no undo entry; undo restores the selection stored with its
        // snapshot.
        selection = new Selection(left, top, right - left + 1, bottom - top + 1);
        return selection;
    }

    public Optional<Selection> selection() { return Optional.ofNullable(selection); }
    public void clearSelection() { selection = null; }

    public boolean fillSelection(int value) {
        Selection selected = selection;
        // Returns false with no selection, the same result as when no pixel changed.
        if (selected == null) return false;
        int safeAlpha = requireAlpha(value);
        boolean historySaved = false;
        boolean changed = false;
        // Selections are clamped when made, cleared by resizeClear and restored with their own
        // resolution, so these indexes stay inside the mask.
        for (int y = selected.y(); y < selected.bottomExclusive(); y++) {
            for (int x = selected.x(); x < selected.rightExclusive(); x++) {
                int index = y * resolution + x;
                byte next = (byte) safeAlpha;
                if (alpha[index] != next) {
                    if (!historySaved) {
                        rememberForUndo();
                        historySaved = true;
                    }
                    alpha[index] = next;
                    changed = true;
                }
            }
        }
        return changed;
    }

    public boolean eraseSelection() { return fillSelection(0); }

    public Optional<ClipboardData> copySelection() {
        Selection selected = selection;
        if (selected == null) return Optional.empty();
        byte[] copied = new byte[selected.width() * selected.height()];
        for (int row = 0; row < selected.height(); row++) {
            // Each selected row is contiguous in the row-major mask, so one arraycopy per row
            // fills the width * height buffer.
            System.arraycopy(alpha, (selected.y() + row) * resolution + selected.x(),
                    copied, row * selected.width(), selected.width());
        }
        // The canvas keeps its own clipboard and returns a separate copy, so callers cannot alter
        // what a later paste writes.
        clipboard = new ClipboardData(selected.width(), selected.height(), copied);
        return Optional.of(clipboard.copy());
    }

    public Optional<ClipboardData> cutSelection() {
        Optional<ClipboardData> copied = copySelection();
        // The zero fill adds an undo entry only if the selection had a non-zero pixel; undo
        // restores pixels but not the clipboard.
        if (copied.isPresent()) eraseSelection();
        return copied;
    }

    public Optional<ClipboardData> clipboard() {
        return clipboard == null ? Optional.empty() : Optional.of(clipboard.copy());
    }

    public void setClipboard(ClipboardData value) {
        // null clears the clipboard; otherwise the argument is copied.
        clipboard = value == null ? null : value.copy();
    }

    public boolean beginPaste(int x, int y) {
        if (clipboard == null) return false;
        // The position is not validated; the preview may sit partly or wholly off the canvas, and
        // commitPaste clips it.
        pastePreview = new PastePreview(clipboard, x, y);
        return true;
    }

    public Optional<PastePreview> pastePreview() {
        return pastePreview == null ? Optional.empty() : Optional.of(pastePreview.copy());
    }

    public boolean movePasteTo(int x, int y) {
        if (pastePreview == null) return false;
        // Keeps the previewed pixels and replaces only the position; canvas bytes are untouched.
        pastePreview = new PastePreview(pastePreview.data, x, y);
        return true;
    }

    public boolean movePasteBy(int deltaX, int deltaY) {
        if (pastePreview == null) return false;
        return movePasteTo(pastePreview.x + deltaX, pastePreview.y + deltaY);
    }

    /** Commits the preview, clipped to the canvas edges, with one undo entry. */
    public boolean commitPaste() {
        PastePreview preview = pastePreview;
        if (preview == null) return false;
        boolean changed = false;
        // The first pass only detects a difference, so a paste that changes no pixel records no
        // undo entry. Example: a 4x4 clipboard at (-2, 14) on 16x16 writes source columns 2..3 to
        // x 0..1 and rows 0..1 to y 14..15.
        for (int sourceY = 0; sourceY < preview.data.height; sourceY++) {
            int targetY = preview.y + sourceY;
            if (targetY < 0 || targetY >= resolution) continue;
            for (int sourceX = 0; sourceX < preview.data.width; sourceX++) {
                int targetX = preview.x + sourceX;
                if (targetX < 0 || targetX >= resolution) continue;
                byte next = preview.data.alpha[sourceY * preview.data.width + sourceX];
                if (alpha[targetY * resolution + targetX] != next) changed = true;
            }
        }
        if (changed) {
            // The second pass writes the same clipped region after the single snapshot.
            rememberForUndo();
            for (int sourceY = 0; sourceY < preview.data.height; sourceY++) {
                int targetY = preview.y + sourceY;
                if (targetY < 0 || targetY >= resolution) continue;
                for (int sourceX = 0; sourceX < preview.data.width; sourceX++) {
                    int targetX = preview.x + sourceX;
                    if (targetX < 0 || targetX >= resolution) continue;
                    alpha[targetY * resolution + targetX] =
                            preview.data.alpha[sourceY * preview.data.width + sourceX];
                }
            }
        }
        // The preview ends on commit whether or not anything changed.
        pastePreview = null;
        return changed;
    }

    public boolean cancelPaste() {
        if (pastePreview == null) return false;
        pastePreview = null;
        return true;
    }

    /** Changes resolution and clears the canvas. The operation itself is undoable. */
    public boolean resizeClear(int newResolution) {
        int safeResolution = requireResolution(newResolution);
        // The same size returns false and keeps the pixels; any other size discards all pixels,
        // the selection and the preview.
        if (safeResolution == resolution) return false;
        // The snapshot holds the old size and mask, so undo brings back both.
        rememberForUndo();
        resolution = safeResolution;
        alpha = new byte[safeResolution * safeResolution];
        selection = null;
        pastePreview = null;
        return true;
    }

    /** Removes every non-transparent pixel and records at most one undo entry. */
    public boolean clear() {
        boolean nonEmpty = false;
        // An already empty mask returns false and records nothing.
        for (byte value : alpha) if (value != 0) { nonEmpty = true; break; }
        if (!nonEmpty) return false;
        rememberForUndo();
        Arrays.fill(alpha, (byte) 0);
        return true;
    }

    public boolean canUndo() { return !undoHistory.isEmpty(); }
    public boolean canRedo() { return !redoHistory.isEmpty(); }

    public boolean undo() {
        if (undoHistory.isEmpty()) return false;
        // The current state goes to redo before restoring, so redo can return to it.
        redoHistory.addLast(snapshot());
        restore(undoHistory.removeLast());
        pastePreview = null;
        return true;
    }

    public boolean redo() {
        if (redoHistory.isEmpty()) return false;
        undoHistory.addLast(snapshot());
        // Pushing back onto undo can exceed the limit, so the oldest entry is trimmed as for a
        // normal edit.
        trimHistory(undoHistory);
        restore(redoHistory.removeLast());
        pastePreview = null;
        return true;
    }

    private void rememberForUndo() {
        undoHistory.addLast(snapshot());
        trimHistory(undoHistory);
        // A new edit discards every redo state.
        redoHistory.clear();
    }

    private CanvasState snapshot() {
        // The mask is cloned; the Selection record holds only ints, so it is shared as is.
        return new CanvasState(resolution, alpha.clone(), selection);
    }

    private void restore(CanvasState state) {
        resolution = state.resolution;
        alpha = state.alpha.clone();
        selection = state.selection;
    }

    /**
     * Removes from the head, dropping the oldest states until at most historyLimit remain.
     */
    private void trimHistory(Deque<CanvasState> history) {
        while (history.size() > historyLimit) history.removeFirst();
    }

    private int indexOf(int x, int y) {
        requireCoordinates(x, y);
        return y * resolution + x;
    }

    private void requireCoordinates(int x, int y) {
        if (x < 0 || y < 0 || x >= resolution || y >= resolution) {
            throw new IndexOutOfBoundsException("Coordinates outside canvas: " + x + "," + y);
        }
    }

    /**
     * Maps any int into 0..resolution-1; on 16x16, -5 becomes 0 and 300 becomes 15.
     */
    private int clampCoordinate(int value) { return Math.max(0, Math.min(resolution - 1, value)); }

    private static int requireResolution(int value) {
        if (value < MIN_RESOLUTION || value > MAX_RESOLUTION) {
            throw new IllegalArgumentException("resolution must be between " + MIN_RESOLUTION + " and " + MAX_RESOLUTION);
        }
        return value;
    }

    private static int requireAlpha(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255");
        }
        return value;
    }

    /** Inclusive pixel-aligned rectangular selection. */
    public record Selection(int x, int y, int width, int height) {
        /**
         * Only a non-negative origin and positive size are checked; bounds against the canvas come
         * from the clamping in select.
         */
        public Selection {
            if (x < 0 || y < 0 || width < 1 || height < 1) {
                throw new IllegalArgumentException("Invalid selection");
            }
        }

        public int rightExclusive() { return x + width; }
        public int bottomExclusive() { return y + height; }

        public boolean contains(int x, int y) {
            return x >= this.x && x < rightExclusive() && y >= this.y && y < bottomExclusive();
        }
    }

    /** Detached source pixels copied from a canvas selection. */
    public static final class ClipboardData {
        private final int width;
        private final int height;
        private final byte[] alpha;

        public ClipboardData(int width, int height, byte[] alpha) {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Clipboard dimensions must be positive");
            }
            Objects.requireNonNull(alpha, "alpha");
            if (alpha.length != width * height) {
                throw new IllegalArgumentException("Clipboard alpha length does not match dimensions");
            }
            this.width = width;
            this.height = height;
            // Cloned, so the clipboard cannot be changed through the caller's array.
            this.alpha = alpha.clone();
        }

        public int width() { return width; }
        public int height() { return height; }

        public int alphaAt(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                throw new IndexOutOfBoundsException("Coordinates outside clipboard");
            }
            return Byte.toUnsignedInt(alpha[y * width + x]);
        }

        public byte[] alphaBytes() { return alpha.clone(); }

        private ClipboardData copy() {
            return new ClipboardData(width, height, alpha);
        }
    }

    /** Preview position of a clipboard. Moving it does not modify the canvas. */
    public static final class PastePreview {
        private final ClipboardData data;
        private final int x;
        private final int y;

        private PastePreview(ClipboardData data, int x, int y) {
            // Copying the data keeps the preview independent of the clipboard, so setClipboard
            // after beginPaste does not alter the pending paste.
            this.data = data.copy();
            this.x = x;
            this.y = y;
        }

        public ClipboardData data() { return data.copy(); }
        public int x() { return x; }
        public int y() { return y; }

        private PastePreview copy() { return new PastePreview(data, x, y); }
    }

    /**
     * Everything undo and redo restore; the clipboard and paste preview are not part of it.
     */
    private record CanvasState(int resolution, byte[] alpha, Selection selection) {}
}
