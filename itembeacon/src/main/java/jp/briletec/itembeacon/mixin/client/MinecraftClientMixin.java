/*
 * Hooks the Minecraft client so ItemBeaconClient hears about every finished client tick and about
 * resource reloads. A reload is reported twice: once before it starts and again after its returned
 * future settles. Each injection sets require = 0, so a target method that cannot be found is
 * skipped rather than failing the mixin.
 */
package jp.briletec.itembeacon.mixin.client;

import java.util.concurrent.CompletableFuture;

import jp.briletec.itembeacon.client.ItemBeaconClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void itembeacon$afterClientTick(CallbackInfo ci) {
        ItemBeaconClient.onClientTick(Minecraft.getInstance());
    }

    @Inject(method = "reloadResourcePacks", at = @At("HEAD"), require = 0)
    private void itembeacon$reloadResources(CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        ItemBeaconClient.onResourceReload();
    }

    @Inject(method = "reloadResourcePacks", at = @At("RETURN"), require = 0)
    private void itembeacon$afterReloadResources(CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        CompletableFuture<Void> reload = cir.getReturnValue();
        if (reload != null) {
            // whenComplete fires on success and on failure alike, and execute hands the callback
            // back to the client's own executor, whatever thread finished the future.
            reload.whenComplete((ignored, failure) -> Minecraft.getInstance().execute(ItemBeaconClient::onResourceReload));
        }
    }
}
