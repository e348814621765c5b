/*
 * Each frame this code scans the item entities being rendered and decides which of them get a beam
 * and particles. It packs the result into an ItemBeaconRenderData snapshot, which goes either to
 * an immediate renderer found by reflection or to the submit-node renderer. Each item type is
 * classified once from its registry id, class name, tags and data components, and the result is
 * kept in ITEM_CACHE. Each entity's match result is kept in ENTITY_CACHE and reused while its
 * config object, stack and count stay the same. Both static caches are cleared when the level
 * changes or resources reload, and the per-tick hook also drives lazy initialization and the
 * open-config key.
 */
package jp.briletec.itembeacon.client;

import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;
import JP.BrileTec.simpleguiapi.client.SimpleGuiOptionsBridge;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.briletec.itembeacon.core.ConditionMatcher;
import jp.briletec.itembeacon.core.ItemBeaconConfig;
import jp.briletec.itembeacon.core.ItemFacts;
import jp.briletec.itembeacon.core.ItemTrait;
import jp.briletec.itembeacon.core.ParticleMode;
import jp.briletec.itembeacon.core.RarityTier;
import jp.briletec.itembeacon.core.TextureSource;
import jp.briletec.itembeacon.core.TextureUsage;
import jp.briletec.itembeacon.render.ItemBeaconRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ItemBeaconClient {
    /**
     * Guards the one-time client setup, so onClientTick can run it itself if the platform never
     * called onInitializeClient.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Keys are Item instances compared by reference, so each registered item is inspected at most
     * once until the cache is cleared.
     */
    private static final Map<Item, CachedItem> ITEM_CACHE = new IdentityHashMap<>();
    /**
     * Keyed by entity id; collect removes entries for ids that are no longer among the rendered
     * item entities.
     */
    private static final Map<Integer, MatchCache> ENTITY_CACHE = new HashMap<>();
    /**
     * Compared by reference on every tick to notice joining, leaving or switching worlds.
     */
    private static Object lastLevel;
    /**
     * Null either when the lookup failed or after an invocation failure has disabled the immediate
     * renderer.
     */
    private static Method immediateRenderMethod;
    private static boolean immediateRenderLookupAttempted;
    /**
     * Set only after the options bridge has refreshed the custom keys, so that refresh happens
     * once.
     */
    private static boolean keyMappingRefreshed;

    public void onInitializeClient() {
        // compareAndSet lets only the first caller register the key and load the config, even if
        // both the platform and onClientTick trigger setup.
        if (INITIALIZED.compareAndSet(false, true)) {
            ItemBeaconKeyBindings.initialize();
            ItemBeaconClientConfig.reload();
            System.out.println("[ItemBeacon] Client initialized without server-side hooks.");
        }
    }

    public static void onClientTick(Minecraft minecraft) {
        if (!INITIALIZED.get()) {
            new ItemBeaconClient().onInitializeClient();
        }
        // When the options object does not implement the bridge, the flag stays false and the
        // check repeats every tick.
        if (!keyMappingRefreshed && minecraft.options instanceof SimpleGuiOptionsBridge bridge) {
            bridge.simpleguiapi$refreshCustomKeys();
            keyMappingRefreshed = true;
        }
        // Drains every queued press; openConfig ignores presses once a screen is showing, so
        // several presses in one tick open at most one screen.
        while (ItemBeaconKeyBindings.OPEN_CONFIG.consumeClick()) {
            openConfig(minecraft);
        }

        Object level = minecraft.level;
        // Entity ids and cached item data belong to one world, so both caches are dropped whenever
        // the level object changes, including on leaving a world (null).
        if (level != lastLevel) {
            lastLevel = level;
            ITEM_CACHE.clear();
            ENTITY_CACHE.clear();
        }
        if (level == null) ENTITY_CACHE.clear();
    }

    public static void openConfig(Minecraft minecraft) {
        // Does nothing while any screen is open, so the key never replaces another GUI.
        if (minecraft == null || SimpleGuiMinecraftCompat.currentScreen(minecraft) != null) return;
        SimpleGuiMinecraftCompat.setScreen(minecraft, ItemBeaconConfigGui.create(null));
    }

    public static void onResourceReload() {
        // Reloaded resources can change names, tags and textures, so classification and match
        // results are discarded along with cached textures.
        ITEM_CACHE.clear();
        ENTITY_CACHE.clear();
        ItemBeaconTextureCache.invalidate();
    }

    public static void onRenderWorld(PoseStack poseStack, float partialTick, Camera camera) {
        // Both render paths collect with modernAssets true, so an old-style beam path is rewritten
        // to the modern location.
        ItemBeaconRenderData data = collect(partialTick, camera, true);
        renderImmediateCompat(poseStack, camera.position(), data);
    }

    public static void onSubmitWorld(PoseStack poseStack, float partialTick, Camera camera, SubmitNodeCollector collector) {
        ItemBeaconRenderData data = collect(partialTick, camera, true);
        ItemBeaconSubmitRenderer.submit(poseStack, camera.position(), collector, data);
    }

    private static void renderImmediateCompat(PoseStack poseStack, Vec3 cameraPosition, ItemBeaconRenderData data) {
        // The renderer class is looked up by name, so this class still loads and runs when that
        // renderer is absent; the lookup is tried only once.
        if (!immediateRenderLookupAttempted) {
            immediateRenderLookupAttempted = true;
            try {
                Class<?> renderer = Class.forName("jp.briletec.itembeacon.client.ItemBeaconImmediateRenderer");
                immediateRenderMethod = renderer.getDeclaredMethod("render", PoseStack.class, Vec3.class, ItemBeaconRenderData.class);
                immediateRenderMethod.setAccessible(true);
            } catch (ReflectiveOperationException ignored) {
                immediateRenderMethod = null;
            }
        }
        if (immediateRenderMethod != null) {
            try {
                immediateRenderMethod.invoke(null, poseStack, cameraPosition, data);
            } catch (ReflectiveOperationException exception) {
                // The first failed call disables immediate rendering for the rest of the session
                // and logs once.
                immediateRenderMethod = null;
                System.err.println("[ItemBeacon] Immediate renderer disabled: " + exception.getMessage());
            }
        }
    }

    private static ItemBeaconRenderData collect(float partialTick, Camera camera, boolean modernAssets) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemBeaconConfig config = ItemBeaconClientConfig.current();
        // No level, no player, no config or a disabled config yields empty render data; the entity
        // cache is cleared too, because the scan that prunes it is skipped.
        if (minecraft.level == null || minecraft.player == null || config == null || !config.enabled) {
            ENTITY_CACHE.clear();
            return ItemBeaconRenderData.empty();
        }

        Vec3 cameraPosition = camera.position();
        // Squared so it can be compared with distanceToSqr without a square root; for example, a
        // render distance of 64 gives 4096.
        double maxDistanceSq = config.performance.renderDistance * config.performance.renderDistance;
        // At least one item is always considered, even if maxTrackedItems is zero or negative.
        int limit = Math.max(1, config.performance.maxTrackedItems);
        int considered = 0;
        // The initial capacity is capped at 128, so a large limit does not preallocate a large
        // list.
        List<ItemBeaconRenderData.Target> targets = new ArrayList<>(Math.min(limit, 128));
        // Ids of every live item entity, including culled ones, so their cache entries survive
        // while they are off-screen.
        Set<Integer> alive = new HashSet<>();

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof ItemEntity itemEntity) || itemEntity.isRemoved()) continue;
            int id = itemEntity.getId();
            alive.add(id);
            if (itemEntity.distanceToSqr(cameraPosition) > maxDistanceSq
                    || (config.performance.frustumCulling && !visible(camera, itemEntity, config.beacon.length))) continue;

            ItemStack stack = itemEntity.getItem();
            if (stack == null || stack.isEmpty()) continue;
            // The limit counts items that pass the distance, frustum and empty-stack filters, not
            // items that match. Items that fail the conditions still use up slots, and which items
            // fall past the limit depends on the order of entitiesForRendering.
            if (considered >= limit) continue;
            considered++;

            MatchCache cached = ENTITY_CACHE.get(id);
            boolean matches;
            int rgb;
            // Results are recomputed when the config instance changes (compared by reference),
            // when the entity now holds a different ItemStack object, or when the count changes;
            // otherwise the cached match and colour are reused.
            if (cached == null || cached.config() != config || cached.stack() != stack || cached.count() != stack.getCount()) {
                RarityTier rarity = rarity(stack);
                ItemFacts facts = facts(stack, rarity);
                matches = ConditionMatcher.matches(facts, config);
                rgb = ConditionMatcher.resolveRgb(facts, config);
                ENTITY_CACHE.put(id, new MatchCache(config, stack, stack.getCount(), facts, matches, rgb));
            } else {
                matches = cached.matches();
                rgb = cached.rgb();
            }
            if (!matches) continue;

            Vec3 position = itemEntity.getPosition(partialTick);
            // XOR of the UUID halves gives a seed that stays the same for the entity across
            // frames.
            long seed = itemEntity.getUUID().getMostSignificantBits() ^ itemEntity.getUUID().getLeastSignificantBits();
            // Alpha is forced to full; for example, an rgb of 0x33AAFF becomes 0xFF33AAFF.
            targets.add(new ItemBeaconRenderData.Target(position.x, position.y, position.z, 0xff000000 | rgb, id, seed));
        }
        // Drops cache entries for item entities that were removed or are no longer rendered.
        ENTITY_CACHE.keySet().removeIf(entityId -> !alive.contains(entityId));

        // A missing particle mode is treated as BOTH.
        ParticleMode particleMode = config.particleMode == null ? ParticleMode.BOTH : config.particleMode;
        // An amount of zero or less turns an effect off even when the mode enables it.
        boolean rising = particleMode.risingEnabled() && config.risingParticle.amount > 0;
        boolean wisp = particleMode.wispEnabled() && config.wispParticle.amount > 0;
        String beamTexture = texture(config.beacon.texture, TextureUsage.BEACON, modernAssets);
        String risingTexture = texture(config.risingParticle.texture, TextureUsage.RISING_PARTICLE, modernAssets);
        String wispTexture = texture(config.wispParticle.texture, TextureUsage.WISP_PARTICLE, modernAssets);

        // Game ticks plus the partial tick, divided by 20, give seconds at 20 ticks per second;
        // for example, tick 200 with partial 0.5 gives 10.025.
        double time = (minecraft.level.getGameTime() + partialTick) / 20.0;
        // Opacity percentages become fractions (75 becomes 0.75), or 0 when the beacon is
        // disabled; particle colours get a full alpha byte the same way as target colours.
        return new ItemBeaconRenderData(
                targets,
                config.beacon.length,
                config.beacon.fadeFraction,
                config.beacon.inner.thickness,
                config.beacon.outer.thickness,
                config.beacon.enabled ? config.beacon.inner.opacityPercent / 100.0 : 0.0,
                config.beacon.enabled ? config.beacon.outer.opacityPercent / 100.0 : 0.0,
                beamTexture,
                rising,
                config.risingParticle.amount,
                config.risingParticle.speed,
                config.risingParticle.size,
                0xff000000 | config.risingParticle.rgb,
                risingTexture,
                wisp,
                config.wispParticle.amount,
                config.wispParticle.speed,
                config.wispParticle.size,
                0xff000000 | config.wispParticle.rgb,
                wispTexture,
                config.performance.maxRenderedParticles,
                time
        );
    }

    private static boolean visible(Camera camera, ItemEntity entity, double beamLength) {
        // Test the beacon column above the item, not only the item's collision box.
        try {
            // The box grows 0.6 blocks on every side and then stretches upward by the beam length,
            // so a beam whose item lies just off-screen is still drawn.
            AABB bounds = entity.getBoundingBox()
                    .inflate(0.6D)
                    .expandTowards(0.0D, beamLength, 0.0D);
            // A missing frustum, or any runtime failure while testing, counts as visible, so
            // culling never hides a beam because of an error.
            return camera.getCullFrustum() == null || camera.getCullFrustum().isVisible(bounds);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Computes the rarity first, then builds the facts the same way collect does.
     */
    public static ItemFacts facts(ItemStack stack) {
        return facts(stack, rarity(stack));
    }

    /**
     * The per-item parts come from the cache, while the name and count come from this stack,
     * because they can differ between stacks of one item; a blank or failing hover name falls back
     * to the default-instance name.
     */
    private static ItemFacts facts(ItemStack stack, RarityTier rarity) {
        Item item = stack.getItem();
        CachedItem cached = ITEM_CACHE.computeIfAbsent(item, ItemBeaconClient::inspect);
        return ItemFacts.builder(cached.registryId)
                .translatedName(safeName(stack, cached.translatedName))
                .modName(cached.modName)
                .rarity(rarity)
                .count(stack.getCount())
                .traits(cached.traits)
                .tags(cached.tags)
                .build();
    }

    private static CachedItem inspect(Item item) {
        // For example, "minecraft:diamond_sword" gives the path "diamond_sword" here and the
        // namespace "minecraft" below.
        String registryId = String.valueOf(BuiltInRegistries.ITEM.getKey(item));
        ItemStack sample = item.getDefaultInstance();
        String path = registryId.substring(registryId.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        // A class such as SwordItem becomes "sworditem", which is what the contains checks below
        // match against.
        String className = item.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        Set<ItemTrait> traits = new LinkedHashSet<>();
        Set<String> tags = new LinkedHashSet<>();
        try {
            // Tags are stored as "namespace:path" strings; if reading them fails, the item is
            // classified without tags.
            sample.typeHolder().tags().forEach(tag -> tags.add(tag.location().toString()));
        } catch (RuntimeException ignored) {
            // Tags are optional in this derived classification.
        }

        // Each check is independent, so one item can carry several traits.
        if (item instanceof BlockItem) traits.add(ItemTrait.BLOCK);
        if (className.contains("spawnegg") || path.endsWith("_spawn_egg")) traits.add(ItemTrait.SPAWN_EGG);
        if (className.contains("potion") || path.contains("potion")) traits.add(ItemTrait.POTION);
        if (path.equals("enchanted_book") || className.contains("enchantedbook")) traits.add(ItemTrait.ENCHANTED_BOOK);
        // Each trait holds if either the name heuristics or the reflective data-component check
        // finds it.
        if (isWeaponClass(className, path) || hasComponent(sample, "WEAPON")) traits.add(ItemTrait.WEAPON);
        if (isArmorClass(className, path) || hasComponent(sample, "EQUIPPABLE")) traits.add(ItemTrait.ARMOR);
        if (isToolClass(className, path) || hasComponent(sample, "TOOL")) traits.add(ItemTrait.TOOL);
        if (isFood(sample, className, path) || hasComponent(sample, "FOOD", "CONSUMABLE")) traits.add(ItemTrait.FOOD);
        if (isOre(path, tags)) traits.add(ItemTrait.ORE);
        if (isRedstone(path, tags)) traits.add(ItemTrait.REDSTONE);
        if (isCreativeOnly(path, className)) traits.add(ItemTrait.CREATIVE_ONLY);

        String namespace = registryId.substring(0, registryId.indexOf(':'));
        // The display name comes from the item's default stack and falls back to the registry id.
        return new CachedItem(registryId, safeName(sample, registryId), resolveModName(namespace), traits, tags);
    }

    private static boolean isWeaponClass(String className, String path) {
        return className.contains("sword") || className.contains("bowitem") || className.contains("crossbow")
                || className.contains("trident") || className.contains("mace") || path.endsWith("_sword")
                || path.equals("bow") || path.equals("crossbow") || path.equals("trident") || path.equals("mace");
    }

    private static boolean isArmorClass(String className, String path) {
        return className.contains("armor") || className.contains("elytra") || className.contains("shield")
                || path.endsWith("_helmet") || path.endsWith("_chestplate") || path.endsWith("_leggings")
                || path.endsWith("_boots") || path.equals("elytra") || path.equals("shield");
    }

    private static boolean isToolClass(String className, String path) {
        // "axeitem" must match exactly, while the other tool words only need to be contained in
        // the class name.
        return className.contains("pickaxe") || className.equals("axeitem") || className.contains("shovel")
                || className.contains("hoeitem") || className.contains("shears") || className.contains("fishingrod")
                || className.contains("brush") || className.contains("flintandsteel")
                || path.endsWith("_pickaxe") || path.endsWith("_axe") || path.endsWith("_shovel") || path.endsWith("_hoe");
    }

    private static boolean isFood(ItemStack stack, String className, String path) {
        try {
            // The animation is compared by its string form, so the check does not depend on the
            // enum constant itself.
            String animation = String.valueOf(stack.getUseAnimation());
            if (animation.equalsIgnoreCase("EAT")) return true;
        } catch (RuntimeException ignored) {
            // Fall back to class/path heuristics below.
        }
        // Used when the animation is not EAT or cannot be read: food-like class names or path
        // words such as apple, bread or soup.
        return className.contains("food") || path.contains("apple") || path.contains("bread")
                || path.contains("stew") || path.contains("soup") || path.contains("cookie");
    }

    private static boolean isOre(String path, Set<String> tags) {
        // Ore blocks, raw_ ore drops and ancient_debris match by path; otherwise any tag
        // containing "ores" or ending in ":ore" counts.
        if (path.endsWith("_ore") || path.startsWith("raw_") || path.equals("ancient_debris")) return true;
        return tags.stream().anyMatch(tag -> tag.contains("ores") || tag.endsWith(":ore"));
    }

    private static boolean isRedstone(String path, Set<String> tags) {
        // An exact path from this set matches, or any tag whose text contains "redstone".
        if (Set.of("redstone", "repeater", "comparator", "observer", "lever", "piston", "sticky_piston",
                "dispenser", "dropper", "hopper", "target", "daylight_detector").contains(path)) return true;
        return tags.stream().anyMatch(tag -> tag.contains("redstone"));
    }

    private static boolean isCreativeOnly(String path, String className) {
        return className.contains("debug") || Set.of("air", "barrier", "light", "structure_void", "structure_block",
                "jigsaw", "command_block", "chain_command_block", "repeating_command_block", "debug_stick",
                "knowledge_book", "spawner").contains(path);
    }

    /**
     * Reads each named constant from DataComponents by reflection and calls any public
     * one-argument has method that accepts it. It returns true on the first match; unknown names
     * are skipped, and any reflective, linkage or runtime failure gives false.
     */
    private static boolean hasComponent(ItemStack stack, String... fieldNames) {
        try {
            Class<?> components = Class.forName("net.minecraft.core.component.DataComponents");
            for (String fieldName : fieldNames) {
                Object componentType;
                try {
                    componentType = components.getField(fieldName).get(null);
                } catch (ReflectiveOperationException ignored) {
                    continue;
                }
                for (Method method : stack.getClass().getMethods()) {
                    if (method.getName().equals("has") && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(componentType)
                            && Boolean.TRUE.equals(method.invoke(stack, componentType))) {
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Data component API unavailable; treat the component as absent.
        }
        return false;
    }

    private static RarityTier rarity(ItemStack stack) {
        try {
            // Rarity is mapped by enum constant name; a name that RarityTier lacks throws and
            // falls back to COMMON.
            return RarityTier.valueOf(stack.getRarity().name());
        } catch (RuntimeException | LinkageError ignored) {
            return RarityTier.COMMON;
        }
    }

    private static String safeName(ItemStack stack, String fallback) {
        try {
            String name = stack.getHoverName().getString();
            return name == null || name.isBlank() ? fallback : name;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String resolveModName(String namespace) {
        // Fabric is asked first, then NeoForge, then Forge. Only when none of them gives a name
        // does the minecraft namespace become "Minecraft", and any other namespace is returned as
        // is.
        String fabric = fabricModName(namespace);
        if (fabric != null) return fabric;
        String neoForge = fmlModName("net.neoforged.fml.ModList", namespace);
        if (neoForge != null) return neoForge;
        String forge = fmlModName("net.minecraftforge.fml.ModList", namespace);
        if (forge != null) return forge;
        if (namespace.equals("minecraft")) return "Minecraft";
        return namespace;
    }

    /**
     * Everything goes through reflection, so no loader classes are needed at compile time; a
     * missing loader shows up as ClassNotFoundException and yields null.
     */
    private static String fabricModName(String namespace) {
        try {
            Class<?> loaderType = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderType.getMethod("getInstance").invoke(null);
            Object optional = loaderType.getMethod("getModContainer", String.class).invoke(loader, namespace);
            // The one-element array passes a single null to orElse instead of a null varargs
            // array; an empty Optional gives a null container.
            Object container = optional.getClass().getMethod("orElse", Object.class).invoke(optional, new Object[]{null});
            if (container == null) return null;
            Object metadata = container.getClass().getMethod("getMetadata").invoke(container);
            Object value = metadata.getClass().getMethod("getName").invoke(metadata);
            // A blank or non-string name counts as no name, so the caller tries the next loader.
            return value instanceof String name && !name.isBlank() ? name : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Follows the Fabric lookup pattern, using ModList.get, getModContainerById and the display
     * name from the mod info; the class name picks NeoForge or Forge.
     */
    private static String fmlModName(String className, String namespace) {
        try {
            Class<?> modListType = Class.forName(className);
            Object modList = modListType.getMethod("get").invoke(null);
            Object optional = modListType.getMethod("getModContainerById", String.class).invoke(modList, namespace);
            Object container = optional.getClass().getMethod("orElse", Object.class).invoke(optional, new Object[]{null});
            if (container == null) return null;
            Object info = container.getClass().getMethod("getModInfo").invoke(container);
            Object value = info.getClass().getMethod("getDisplayName").invoke(info);
            return value instanceof String name && !name.isBlank() ? name : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A custom texture with a non-blank name becomes "custom:" plus the usage directory, a slash
     * and the name. A blank beacon id, or the old flat beam path, becomes the beam path for the
     * asset layout in use. A blank particle id becomes the soft dot, and any other vanilla id is
     * returned unchanged.
     */
    private static String texture(ItemBeaconConfig.TextureSelection selection, TextureUsage usage, boolean modernAssets) {
        if (selection != null && selection.source == TextureSource.CUSTOM
                && selection.customName != null && !selection.customName.isBlank()) {
            return "custom:" + usage.directoryName() + "/" + selection.customName;
        }
        String configured = selection == null ? "" : selection.vanillaId;
        if (usage == TextureUsage.BEACON && (configured == null || configured.isBlank()
                || configured.endsWith("textures/entity/beacon_beam.png"))) {
            return modernAssets
                    ? "minecraft:textures/entity/beacon/beacon_beam.png"
                    : "minecraft:textures/entity/beacon_beam.png";
        }
        return configured == null || configured.isBlank()
                ? "itembeacon:textures/particle/soft_dot.png"
                : configured;
    }

    /**
     * Set.copyOf stores unmodifiable copies, so the sets shared through the cache cannot be
     * changed later; their iteration order is unspecified, unlike the LinkedHashSet inputs.
     */
    private record CachedItem(String registryId, String translatedName, String modName,
                              Set<ItemTrait> traits, Set<String> tags) {
        private CachedItem {
            traits = Set.copyOf(traits);
            tags = Set.copyOf(tags);
        }
    }

    /**
     * Config, stack and count are the fields collect checks to decide whether the entry is still
     * valid; only matches and rgb are read back.
     */
    private record MatchCache(ItemBeaconConfig config, ItemStack stack, int count, ItemFacts facts,
                              boolean matches, int rgb) {
    }
}
