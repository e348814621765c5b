// Replaces SimpleGuiAPI's SimpleGuiMinecraftCompat: only what ItemBeacon and the replacement's screen call.
package JP.BrileTec.simpleguiapi.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Reads and changes the open screen. */
public final class SimpleGuiMinecraftCompat {
    private SimpleGuiMinecraftCompat() {
    }

    public static Screen currentScreen(Minecraft minecraft) {
        return minecraft == null ? null : minecraft.screen;
    }

    public static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.setScreen(screen);
    }
}
