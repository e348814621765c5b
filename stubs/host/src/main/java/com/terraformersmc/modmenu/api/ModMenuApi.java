// Stand-in for Mod Menu's ModMenuApi: only what ItemBeacon and the launcher call.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entrypoint of a mod. */
public interface ModMenuApi {
    /** The factory Mod Menu calls with its own screen as the parent; by default the mod has no settings screen. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
