/*
 * Tests that drive ItemBeaconClient through the test client and check what it draws over dropped
 * items. Each test drops item entities into a fresh ClientLevel, publishes a config built from the
 * defaults with one edit, runs one submit frame and inspects the meshes collected in a
 * SubmitNodeStorage. The meshes come back in the order beam, rising particles, wisps. Quad counts
 * and the set of vertex colours show which items were drawn. The Minecraft singleton, the
 * published config, saved textures and resource packs are shared across the JVM, so setup and
 * teardown put each of them back.
 */
package jp.briletec.itembeacon.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import jp.briletec.itembeacon.core.DisplayCondition;
import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.ItemCategory;
import jp.briletec.itembeacon.core.RarityTier;
import jp.briletec.itembeacon.core.TextureCanvas;
import jp.briletec.itembeacon.core.TextureFileService;
import jp.briletec.itembeacon.core.TextureUsage;
import jp.briletec.itembeacon.platform.PlatformPaths;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What a frame draws over dropped items, and with which textures. */
class BeaconRenderingTest {
    /** Two layers of 16 segments, four faces each. */
    private static final int BEAM_QUADS = 2 * 16 * 4;
    /**
     * The one client instance; each test gives it a new level and player and takes them away
     * afterwards.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Static, so the modification times it hands out keep rising across every test in the class,
     * not just within one.
     */
    private static long clock = System.currentTimeMillis();

    @BeforeAll
    static void useTempGameDir() {
        // The game folder has to be set before anything reads a path from it.
        TestGame.use();
        // The first tick initialises the client (it reloads the config once), so it runs before any publish.
        ItemBeaconClient.onClientTick(MC);
    }

    @BeforeEach
    void freshLevel() throws IOException {
        // Removing the packs also reloads resources, so pack textures left by a test that failed
        // midway are gone before this one starts.
        removePacks();
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(0, 0, 0);
        // The tick comes after the new level and player are in place, so the client's per-tick
        // work sees them before the first frame.
        ItemBeaconClient.onClientTick(MC);
        // With the camera here, drops at z=5 are in front of it and the drop at z=-10 is behind
        // it.
        camera().setPosition(new Vec3(0, 1, 0));
        // Every test starts from plain defaults, even if an earlier test published something else.
        publish(config -> { });
    }

    /** Leaves no pack, saved texture, level or published config behind for the other test classes. */
    @AfterEach
    void cleanUp() throws IOException {
        removePacks();
        // Only these names are removed, so a test that saves a texture under a new name must add
        // it here.
        Files.deleteIfExists(files().resolveSavedTexture(TextureUsage.BEACON, "glow"));
        Files.deleteIfExists(files().resolveSavedTexture(TextureUsage.BEACON, "tall"));
        Files.deleteIfExists(files().resolveSavedTexture(TextureUsage.RISING_PARTICLE, "broken"));
        // Reloading from disk replaces whatever config a test published.
        ItemBeaconClientConfig.reload();
        MC.level = null;
        MC.player = null;
        ItemBeaconClient.onClientTick(MC);
        // The immediate-path test leaves flushed batches on record; clearing them keeps them out
        // of the next class.
        MultiBufferSource.BufferSource.clearFlushed();
    }

    @Test
    void onlyItemsInRangeInViewAndWithinTheLimitsAreDrawn() {
        // A stick and a mace side by side in front of the camera, a stick 100 blocks away, and a
        // stick behind the camera.
        drop(Items.STICK, 0, 5);
        drop(Items.MACE, 1, 5);
        drop(Items.STICK, 0, 100);
        drop(Items.STICK, 0, -10);
        List<MeshData> meshes = frame();
        // One mesh per render type, so the beam count below covers every drawn item at once.
        assertEquals(List.of("beacon_beam_translucent", "entity_translucent", "entity_translucent"),
                meshes.stream().map(mesh -> mesh.renderType().name()).toList());
        // The far stick is out of the 64-block range and the last one is behind the camera.
        assertEquals(2 * BEAM_QUADS, meshes.get(0).quadCount());
        // The wisp mesh holds 2*16*2 = 64 quads for the two drawn items; the rising mesh is only
        // checked to be non-empty.
        assertEquals(2 * 16 * 2, meshes.get(2).quadCount());
        assertTrue(meshes.get(1).quadCount() > 0);

        publish(config -> config.performance.frustumCulling = false);
        // With culling off, the stick behind the camera gets a beam too (3 * 128 = 384 quads), but
        // the far stick is still out of range.
        assertEquals(3 * BEAM_QUADS, frame().get(0).quadCount());
        publish(config -> config.performance.maxTrackedItems = 1);
        // Each publish starts from the defaults, so culling is on again. With a limit of one, the
        // only beam colour left is the stick's common colour and not the mace's epic one.
        assertEquals(Set.of(RarityTier.COMMON.defaultRgb()), rgbs(frame().get(0)));

        // 10 particles split by amount: 5 rising and 5 wisps for both items together.
        publish(config -> config.performance.maxRenderedParticles = 10);
        meshes = frame();
        assertEquals(2 * BEAM_QUADS, meshes.get(0).quadCount());
        assertTrue(meshes.get(1).quadCount() <= 10);
        // Ten wisp quads at two quads per wisp, matching the 16*2 per item above.
        assertEquals(10, meshes.get(2).quadCount());
    }

    @Test
    void conditionsUseTheStacksFactsAndAChangeGivesAFreshMatch() {
        // The stick entity is kept so the test can change its stack in place later.
        ItemEntity front = drop(Items.STICK, 0, 5);
        drop(Items.MACE, 1, 5);
        // Under the default condition both items pass, and each beam carries its rarity's default
        // colour.
        assertEquals(Set.of(RarityTier.COMMON.defaultRgb(), RarityTier.EPIC.defaultRgb()), rgbs(frame().get(0)));

        publish(config -> config.rarity.tier = RarityTier.RARE);
        MeshData beam = frame().get(0);
        assertEquals(BEAM_QUADS, beam.quadCount());
        // With RARE as the tier, the common stick drops out and only the epic mace is left, with a
        // single beam.
        assertEquals(Set.of(RarityTier.EPIC.defaultRgb()), rgbs(beam));

        // BLOCK comes only from the client's look at the item (a BlockItem), not from its id.
        publish(config -> {
            config.displayCondition = DisplayCondition.ITEM_TYPE;
            config.itemType.category = ItemCategory.BLOCK;
        });
        // Neither a stick nor a mace counts as a block, so the frame submits no mesh at all.
        assertTrue(frame().isEmpty());
        front.setItem(new ItemStack(Items.STONE));
        // Changing the stack on the same entity is enough for it to match on the very next frame.
        assertEquals(BEAM_QUADS, frame().get(0).quadCount());

        publish(config -> {
            config.displayCondition = DisplayCondition.COUNT;
            config.count.value = 5;
        });
        // Both stacks hold one item, so a count of 5 matches neither of them.
        assertTrue(frame().isEmpty());
        front.getItem().setCount(5);
        // The mace still has a count of one, so only the stick's beam comes back.
        assertEquals(BEAM_QUADS, frame().get(0).quadCount());
    }

    @Test
    void customTexturesKeepTheirAspectRatioFollowTheirFileAndFallBack() throws IOException {
        drop(Items.STICK, 0, 5);
        // A 16x16 canvas with a single pixel at alpha 200.
        TextureCanvas canvas = new TextureCanvas(16);
        canvas.setAlpha(3, 4, 200);
        files().save(TextureUsage.BEACON, "glow", canvas, true);
        Path glow = files().resolveSavedTexture(TextureUsage.BEACON, "glow");
        Path broken = files().resolveSavedTexture(TextureUsage.RISING_PARTICLE, "broken");
        Files.createDirectories(broken.getParent());
        // A file with a .png name but text content, so reading it fails.
        Files.writeString(broken, "not a png");
        publish(config -> {
            config.beacon.texture = ItemBeaconConfig.TextureSelection.custom("glow", "");
            config.risingParticle.texture = ItemBeaconConfig.TextureSelection.custom("broken", "");
        });
        List<MeshData> meshes = frame();
        // The saved canvas reaches the beam texture as its white ARGB form.
        assertArrayEquals(canvas.toWhiteArgb(), texture(meshes.get(0)).getPixels());
        // A square texture repeats once per beam width up the beam (outer layer 0.15 wide, length 2).
        assertEquals(2.0 / 16 / 0.15, vStep(meshes.get(0)), 1e-4);
        // The unreadable particle texture gives the built-in 8x8 soft dot.
        NativeImage dot = texture(meshes.get(1));
        // The fallback is 8 wide, opaque at its centre and clear in its corner.
        assertEquals(8, dot.getWidth());
        assertEquals(0xFF, dot.getPixel(3, 3) >>> 24);
        assertEquals(0, dot.getPixel(0, 0) >>> 24);

        // Rewriting the file with a later modification time is picked up by the next frame without
        // a new publish.
        writePng(glow, 16, 64);
        MeshData beam = frame().get(0);
        assertEquals(64, texture(beam).getHeight());
        // A 16x64 texture is four times taller than wide, so the step shrinks by 16/64: 2/16 *
        // 0.25 / 0.15 ≈ 0.208, against 0.833 for the square one.
        assertEquals(2.0 / 16 * 0.25 / 0.15, vStep(beam), 1e-4);

        Files.writeString(glow, "damaged");
        touch(glow);
        beam = frame().get(0);
        // A file that can no longer be read makes the beam fall back to the game's beam texture.
        assertEquals("minecraft:textures/entity/beacon_beam.png", beam.renderType().texture().toString());
        // The fallback is not aspect-tiled, so the step is plain 2/16 = 0.125.
        assertEquals(2.0 / 16, vStep(beam), 1e-4);
        // Saving in the editor publishes the draft, which drops the recorded failure.
        files().save(TextureUsage.BEACON, "glow", canvas, true);
        // Publishing the same selection again clears the recorded failure, so the rewritten file
        // is read once more.
        publish(config -> config.beacon.texture = ItemBeaconConfig.TextureSelection.custom("glow", ""));
        assertArrayEquals(canvas.toWhiteArgb(), texture(frame().get(0)).getPixels());
    }

    @Test
    void packTexturesBecomeWhiteMasksAndAReloadDropsThem() throws IOException {
        drop(Items.STICK, 0, 5);
        Path beamFile = pack("minecraft/textures/entity/beacon/beacon_beam.png");
        // Three beam pixels: grey at 0x80, black, and the same grey at half alpha.
        writePng(beamFile, 3, 1, 0xFF808080, 0xFF000000, 0x80808080);
        // Two particle pixels: black, then white.
        writePng(pack("minecraft/textures/particle/generic_0.png"), 2, 1, 0xFF000000, 0xFFFFFFFF);
        reload();
        List<MeshData> meshes = frame();
        Identifier beamId = meshes.get(0).renderType().texture();
        // The beam mask scales to its brightest pixel; particles turn dark into opaque.
        assertArrayEquals(new int[]{0xFFFFFFFF, 0x00FFFFFF, 0x80FFFFFF}, pixels(beamId));
        assertArrayEquals(new int[]{0xFFFFFFFF, 0x00FFFFFF}, texture(meshes.get(2)).getPixels());

        // The replacement beam is a single dark pixel at 0x20.
        writePng(beamFile, 1, 1, 0xFF202020);
        reload();
        // After the reload, the texture registered for the earlier mask is no longer in the
        // texture manager.
        assertNull(MC.getTextureManager().getTexture(beamId));
        // A lone 0x20 pixel is its own brightest pixel, so it scales to full white.
        assertArrayEquals(new int[]{0xFFFFFFFF}, texture(frame().get(0)).getPixels());
    }

    @Test
    void immediatePathDrawsWhatTheSubmitPathSubmits() throws IOException {
        drop(Items.STICK, 0, 5);
        drop(Items.MACE, 1, 5);
        // An aspect-tiled custom beam, so the tiling has to be passed on too.
        writePng(files().resolveSavedTexture(TextureUsage.BEACON, "tall"), 8, 32);
        publish(config -> config.beacon.texture = ItemBeaconConfig.TextureSelection.custom("tall", ""));
        List<MeshData> submitted = frame();
        // Only the immediate path's batches are recorded from here, so the comparison below sees
        // nothing from the submit frame.
        MultiBufferSource.BufferSource.clearFlushed();
        ItemBeaconClient.onRenderWorld(new PoseStack(), 0.0F, camera());
        List<MeshData> flushed = MultiBufferSource.BufferSource.flushedBatches();
        assertEquals(submitted.get(0).renderType(), flushed.get(0).renderType());
        assertEquals(2 * BEAM_QUADS, flushed.get(0).quadCount());
        // Vertices are compared in full, including the UVs that carry the aspect tiling.
        assertTrue(vertices(submitted).equals(vertices(flushed)), "the immediate vertices differ");
    }

    private static Camera camera() {
        return MC.gameRenderer.mainCamera();
    }

    /** Installs the defaults with the edit applied. */
    private static void publish(Consumer<ItemBeaconConfig> edit) {
        // A fresh defaults object on each call, so one test's edits never pile up on another's.
        ItemBeaconConfig config = ItemBeaconConfig.defaults();
        edit.accept(config);
        ItemBeaconClientConfig.publish(config);
    }

    private static ItemEntity drop(Item item, double x, double z) {
        ItemEntity entity = new ItemEntity(x, 0, z, new ItemStack(item));
        MC.level.addEntity(entity);
        return entity;
    }

    /** One frame as WorldRendererMixin runs it: beam, rising particles, wisps. */
    private static List<MeshData> frame() {
        SubmitNodeStorage collector = new SubmitNodeStorage();
        // Partial tick 0, which vStep relies on.
        ItemBeaconClient.onSubmitWorld(new PoseStack(), 0.0F, camera(), collector);
        return collector.submissions();
    }

    private static Set<Integer> rgbs(MeshData mesh) {
        // Alpha is masked off so that only the RGB colour is compared.
        return mesh.vertices().stream().map(vertex -> vertex.color() & 0xFFFFFF).collect(Collectors.toSet());
    }

    /** How far V climbs over the first beam segment (time 0, so it starts at 0). */
    private static double vStep(MeshData beam) {
        // The difference between the first and third vertex of the first quad.
        return beam.vertices().get(2).v() - beam.vertices().get(0).v();
    }

    private static List<MeshData.Vertex> vertices(List<MeshData> meshes) {
        return meshes.stream().flatMap(mesh -> mesh.vertices().stream()).toList();
    }

    private static NativeImage texture(MeshData mesh) {
        // Looks the texture up in the texture manager by the render type's texture id.
        return MC.getTextureManager().getTexture(mesh.renderType().texture()).getPixels();
    }

    private static int[] pixels(Identifier id) {
        return MC.getTextureManager().getTexture(id).getPixels().getPixels();
    }

    private static TextureFileService files() {
        // A new service on each call, pointed at the itembeacon/textures folder under the config
        // directory.
        return new TextureFileService(PlatformPaths.configDir().resolve("itembeacon").resolve("textures"));
    }

    /** The resource reload as the game and MinecraftClientMixin run it. */
    private static void reload() {
        MC.reloadResourcePacks();
        ItemBeaconClient.onResourceReload();
    }

    private static Path pack(String asset) {
        // Assets of a pack folder named "test".
        return TestGame.DIR.resolve("resourcepacks/test/assets").resolve(asset);
    }

    private static void removePacks() throws IOException {
        Path packs = TestGame.DIR.resolve("resourcepacks");
        if (Files.exists(packs)) {
            try (Stream<Path> paths = Files.walk(packs)) {
                // Reverse path order deletes files before the folders that hold them.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        // Reloads even when there were no packs, so the game's resources are always freshly
        // loaded.
        reload();
    }

    /** Writes the pixels row by row; with none given, every pixel is opaque white. */
    private static void writePng(Path file, int width, int height, int... argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int index = 0; index < width * height; index++) {
            // Pixels are given in row-major order: with width 3, index 2 is (2,0) and index 3 is
            // (0,1).
            image.setRGB(index % width, index / width, argb.length == 0 ? 0xFFFFFFFF : argb[index]);
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        // Touched right after writing, so the written content always carries a new time.
        touch(file);
    }

    /** A later modification time than any before, so a rewrite always shows as a change. */
    private static void touch(Path file) throws IOException {
        // Each call moves the clock 10 s further on.
        clock += 10_000;
        Files.setLastModifiedTime(file, FileTime.fromMillis(clock));
    }
}
