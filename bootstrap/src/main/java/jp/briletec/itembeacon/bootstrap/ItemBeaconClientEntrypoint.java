/*
 * Fabric client entrypoint that hands client initialization to the version-specific runtime class
 * by reflection.
 */
package jp.briletec.itembeacon.bootstrap;

import net.fabricmc.api.ClientModInitializer;

public final class ItemBeaconClientEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ItemBeaconRuntime.invokeNoArg("jp.briletec.itembeacon.client.ItemBeaconClient", "onInitializeClient");
    }
}
