package jp.briletec.itembeacon.core;

/** What to do with large saved-canvas textures. */
public enum OversizePolicy {
    /** Reject textures that are too large. */
    REJECT,

    /** Proportionally downsample a large saved-canvas texture to fit. */
    SCALE_DOWN
}
