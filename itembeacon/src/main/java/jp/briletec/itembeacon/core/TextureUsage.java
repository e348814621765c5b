package jp.briletec.itembeacon.core;

/** What a texture is drawn on; each usage keeps its saved textures in its own folder. */
public enum TextureUsage {
    BEACON("beacon"), RISING_PARTICLE("rising_particle"), WISP_PARTICLE("wisp_particle");

    private final String directoryName;

    TextureUsage(String directoryName) {
        this.directoryName = directoryName;
    }

    /** The folder name, also used in "custom:<directory>/<name>" texture keys. */
    public String directoryName() { return directoryName; }
}
