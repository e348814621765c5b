// Stand-in for Minecraft's Minecraft: only what ItemBeacon and the launcher call.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client: one instance, made on first use. The game sets level and player, and calls tick()
 * once per game tick. The window is 854x480 and never shown.
 */
public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public final Options options = new Options();
    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Font font = new Font();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager = new ResourceManager();

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Opens the screen (null closes the open one); a new screen is sized to the window and initialised. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(854, 480);
        }
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One game tick: runs the tasks queued before it started (a task queued while they run waits
     * for the next tick), then ticks the level, which advances its game time.
     */
    public void tick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (RuntimeException exception) {
                System.err.println("[Minecraft] Error executing task: " + exception);
                exception.printStackTrace();
            }
        }
        if (level != null) {
            level.tick();
        }
    }

    /** Puts a new resource manager in place (packs are looked up again) and returns a completed future. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager = new ResourceManager();
        return CompletableFuture.completedFuture(null);
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
