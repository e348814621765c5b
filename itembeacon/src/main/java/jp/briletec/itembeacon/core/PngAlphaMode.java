package jp.briletec.itembeacon.core;

/** How an imported PNG should be interpreted. */
public enum PngAlphaMode {
    /** Use the uploaded PNG's own alpha channel unchanged. */
    SOURCE_ALPHA,

    /** Force RGB to white and convert darker pixels into higher alpha. */
    INVERTED_LINEAR_LUMINANCE
}
