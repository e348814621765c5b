package jp.briletec.itembeacon.core;

/** How an imported PNG is normalized to the canvas's square aspect ratio. */
public enum SquarePolicy {
    /** Crop the center in the shorter dimension without resampling. */
    CENTRAL_CROP,
    /** Pad with transparency in the shorter dimension without resampling. */
    TRANSPARENT_PAD,
    /** Reject non-square images. */
    REJECT
}
