// Stand-in for Minecraft's Options: only what ItemBeacon, SimpleGuiAPI's replacement and the launcher call.
package net.minecraft.client;

/** The game options: the language and the key mappings that hear key presses. */
public class Options {
    public String languageCode = "en_us";
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
