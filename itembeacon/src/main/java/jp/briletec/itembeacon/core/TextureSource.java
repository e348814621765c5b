package jp.briletec.itembeacon.core;

/** Where a beacon or particle texture comes from. */
public enum TextureSource {
    /** A texture from the game's resources, named by its vanillaId. */
    VANILLA,

    /** A texture drawn in the editor and saved by TextureFileService under its customName. */
    CUSTOM
}
