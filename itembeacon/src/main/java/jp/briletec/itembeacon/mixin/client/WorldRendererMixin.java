/*
 * Adds item-beacon geometry to world rendering. After LevelRenderer finishes submitting its
 * features, this takes the main camera and the current partial tick and passes them, with the same
 * node collector, to ItemBeaconClient. It returns early while no level, player or game renderer
 * exists.
 */
package jp.briletec.itembeacon.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.briletec.itembeacon.client.ItemBeaconClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {
    @Inject(method = "submitFeatures", at = @At("TAIL"), require = 0)
    private void itembeacon$submit(LevelRenderState state, SubmitNodeCollector collector, boolean renderOutline, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || client.gameRenderer == null) {
            return;
        }

        Camera camera = client.gameRenderer.mainCamera();
        float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // A new PoseStack starts at identity, so no transform left over from the vanilla pass
        // reaches the beacon geometry.
        ItemBeaconClient.onSubmitWorld(new PoseStack(), partialTick, camera, collector);
    }
}
