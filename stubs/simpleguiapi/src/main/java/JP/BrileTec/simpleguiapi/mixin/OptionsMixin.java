// Replaces SimpleGuiAPI's options mixin: gives the game's Options the key list refresh ItemBeacon calls.
package JP.BrileTec.simpleguiapi.mixin;

import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;
import JP.BrileTec.simpleguiapi.client.SimpleGuiOptionsBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class OptionsMixin implements SimpleGuiOptionsBridge {
    @Shadow
    public KeyMapping[] keyMappings;

    /** Mappings registered before the options exist are in the list from the start. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void simpleguiapi$addRegisteredKeys(CallbackInfo ci) {
        simpleguiapi$refreshCustomKeys();
    }

    @Override
    public void simpleguiapi$refreshCustomKeys() {
        List<KeyMapping> merged = new ArrayList<>(Arrays.asList(keyMappings));
        for (KeyMapping mapping : SimpleGuiKeyBindingRegistry.registered()) {
            if (!merged.contains(mapping)) {
                merged.add(mapping);
            }
        }
        if (merged.size() != keyMappings.length) {
            keyMappings = merged.toArray(new KeyMapping[0]);
        }
    }
}
