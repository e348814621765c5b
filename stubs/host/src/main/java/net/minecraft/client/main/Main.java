// Stand-in for Minecraft's game main: no window; reads one command a line from standard input and drives the client.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.MeshData;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Commands: item ID X Y Z [COUNT], remove ENTITY, items, camera X Y Z, tick [N], frame [PARTIAL_TICK],
 * key NAME, type TEXT, click X Y [BUTTON], drag X Y DX DY [BUTTON], release X Y [BUTTON], scroll X Y AMOUNT,
 * press LABEL, screen, drop PATH, modmenu MOD_ID, reload, newlevel, quit.
 */
public final class Main {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    private Main() {
    }

    /**
     * The arguments are ignored, unlike the game's Main, which parses its command-line options and
     * opens a window. Here each line of standard input is one command. A command that throws
     * prints its exception and the loop goes on, and end of input or quit stops it.
     */
    public static void main(String[] args) throws IOException {
        // The level and the player exist from the start, whereas in the game both stay null until
        // a world is joined.
        MINECRAFT.level = new ClientLevel();
        MINECRAFT.player = new LocalPlayer(0, 0, 0);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            String rest = words.length > 1 ? words[1] : "";
            try {
                run(words[0], rest, rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                // The open screen is drawn once after each command rather than every frame, as in
                // the game's render loop, so its drawing code runs even after commands that change
                // nothing on it.
                draw(MINECRAFT.screen);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception);
            }
            System.out.flush();
        }
    }

    private static void run(String command, String rest, String[] args) {
        Screen screen = MINECRAFT.screen;
        switch (command) {
            case "item" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(args[0]));
                if (item == null) {
                    System.out.println("no item " + args[0]);
                    return;
                }
                ItemStack stack = new ItemStack(item, args.length > 4 ? Integer.parseInt(args[4]) : 1);
                ItemEntity entity = new ItemEntity(number(args, 1), number(args, 2), number(args, 3), stack);
                MINECRAFT.level.addEntity(entity);
                System.out.println("item " + entity.getId());
            }
            case "remove" -> System.out.println(MINECRAFT.level.removeEntity(Integer.parseInt(args[0])) ? "removed " + args[0] : "no entity " + args[0]);
            case "items" -> {
                for (Entity entity : MINECRAFT.level.entitiesForRendering()) {
                    if (entity instanceof ItemEntity item) {
                        Vec3 position = item.getPosition(1.0F);
                        System.out.printf(Locale.ROOT, "item %d %s x%d at %.2f %.2f %.2f%n", item.getId(),
                            BuiltInRegistries.ITEM.getKey(item.getItem().getItem()), item.getItem().getCount(), position.x, position.y, position.z);
                    }
                }
            }
            case "camera" -> MINECRAFT.gameRenderer.mainCamera().setPosition(new Vec3(number(args, 0), number(args, 1), number(args, 2)));
            case "tick" -> {
                for (int i = args.length > 0 ? Integer.parseInt(args[0]) : 1; i > 0; i--) {
                    MINECRAFT.tick();
                }
            }
            case "frame" -> frame(args.length > 0 ? (float) number(args, 0) : 0.0F);
            case "key" -> {
                InputConstants.Key key = InputConstants.getKey(args[0]);
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key.getValue()));
                } else {
                    KeyMapping.click(key);
                }
            }
            case "type" -> rest.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint)));
            case "click" -> screen.mouseClicked(mouse(args, 2), false);
            case "drag" -> screen.mouseDragged(mouse(args, 4), number(args, 2), number(args, 3));
            case "release" -> screen.mouseReleased(mouse(args, 2));
            case "scroll" -> screen.mouseScrolled(number(args, 0), number(args, 1), 0, number(args, 2));
            case "press" -> press(screen, rest);
            case "screen" -> printScreen(screen);
            case "drop" -> screen.onFilesDrop(List.of(Path.of(rest)));
            case "modmenu" -> {
                for (EntrypointContainer<ModMenuApi> container : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
                    if (container.getProvider().getMetadata().getId().equals(args[0])) {
                        MINECRAFT.setScreen(container.getEntrypoint().getModConfigScreenFactory().create(screen));
                        return;
                    }
                }
                System.out.println("no modmenu entrypoint for " + args[0]);
            }
            case "reload" -> MINECRAFT.reloadResourcePacks();
            case "newlevel" -> MINECRAFT.level = new ClientLevel();
            default -> System.out.println("unknown command: " + command);
        }
    }

    /** Runs the level renderer once and prints every piece of geometry the mods submitted. */
    private static void frame(float partialTick) {
        MINECRAFT.getDeltaTracker().setPartialTick(partialTick);
        SubmitNodeStorage collector = new SubmitNodeStorage();
        MINECRAFT.levelRenderer.submitFeatures(new LevelRenderState(), collector, false);
        for (MeshData mesh : collector.submissions()) {
            Identifier texture = mesh.renderType().texture();
            DynamicTexture registered = MINECRAFT.getTextureManager().getTexture(texture);
            String size = registered == null ? "" : " " + registered.getPixels().getWidth() + "x" + registered.getPixels().getHeight();
            System.out.printf("geometry %s %s%s quads=%d color=%08X%n", mesh.renderType().name(), texture, size, mesh.quadCount(), mesh.firstColor());
        }
        System.out.println("frame " + collector.submissions().size() + " pieces");
    }

    /** Clicks the first active widget with that label (else the first whose label starts with it). */
    private static void press(Screen screen, String label) {
        AbstractWidget target = null;
        for (AbstractWidget widget : screen.children()) {
            if (widget.isActive() && widget.getMessage().getString().equals(label)) {
                target = widget;
                break;
            }
            if (target == null && widget.isActive() && widget.getMessage().getString().startsWith(label)) {
                target = widget;
            }
        }
        if (target == null) {
            System.out.println("no active widget " + label);
            return;
        }
        MouseButtonEvent click = new MouseButtonEvent(target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0, 0);
        screen.mouseClicked(click, false);
        if (MINECRAFT.screen == screen) {
            screen.mouseReleased(click);
        }
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("screen none");
            return;
        }
        System.out.println("screen " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.children()) {
            String value = widget instanceof EditBox box ? String.format(" value=\"%s\" color=%08X", box.getValue(), box.getTextColor()) : "";
            System.out.printf("  widget %s \"%s\"%s%s at %d %d%n", widget.getClass().getSimpleName(), widget.getMessage().getString(),
                value, widget.isActive() ? "" : " inactive", widget.getX(), widget.getY());
        }
        draw(screen).drawnText().forEach(text -> System.out.println("  text " + text));
    }

    /** Draws the open screen as a frame of the game does, and returns what it drew. */
    private static GuiGraphicsExtractor draw(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (screen != null) {
            screen.extractBackground(graphics, 0, 0, 0.0F);
            screen.extractRenderState(graphics, 0, 0, 0.0F);
        }
        return graphics;
    }

    private static MouseButtonEvent mouse(String[] args, int buttonIndex) {
        return new MouseButtonEvent(number(args, 0), number(args, 1), args.length > buttonIndex ? Integer.parseInt(args[buttonIndex]) : 0);
    }

    private static double number(String[] args, int index) {
        return Double.parseDouble(args[index]);
    }
}
