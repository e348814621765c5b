// Stand-in for Mod Menu's ConfigScreenFactory: only what ItemBeacon and the launcher call.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
