package jp.briletec.itembeacon.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * One game folder for every test class in the JVM, since ItemBeaconClientConfig reads its path once,
 * and the player's view of the open screen.
 */
final class TestGame {
    static final Path DIR = createDir();

    private TestGame() {
    }

    static void use() {
        FabricLoaderImpl.INSTANCE.setGameDir(DIR);
    }

    /** Closes the open screen and goes back to a default config with no settings file. */
    static void resetSettings() throws IOException {
        Minecraft.getInstance().setScreen(null);
        Files.deleteIfExists(ItemBeaconClientConfig.configFile());
        ItemBeaconClientConfig.reload();
    }

    /** The open screen's widget whose label is the text, or else the first one starting with it. */
    static AbstractWidget find(String text) {
        List<AbstractWidget> widgets = List.copyOf(Minecraft.getInstance().screen.children());
        return widgets.stream().filter(widget -> widget.getMessage().getString().equals(text)).findFirst()
                .or(() -> widgets.stream().filter(widget -> widget.getMessage().getString().startsWith(text)).findFirst())
                .orElseThrow(() -> new AssertionError("No widget " + text + " in "
                        + widgets.stream().map(widget -> widget.getMessage().getString()).toList()));
    }

    /** Presses and releases the button at the widget's centre. */
    static void click(AbstractWidget widget, int button) {
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, button);
        Screen target = Minecraft.getInstance().screen;
        target.mouseClicked(event, false);
        target.mouseReleased(event);
    }

    /** The text the open screen draws in one frame. */
    static List<String> drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Minecraft.getInstance().screen.extractBackground(graphics, 0, 0, 0);
        Minecraft.getInstance().screen.extractRenderState(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    private static Path createDir() {
        try {
            return Files.createTempDirectory("itembeacon-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
