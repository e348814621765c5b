/*
 * Fabric main entrypoint that hands common initialization to the version-specific runtime class by
 * reflection.
 */
package jp.briletec.itembeacon.bootstrap;

import net.fabricmc.api.ModInitializer;

public final class ItemBeaconMainEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        ItemBeaconRuntime.invokeNoArg("jp.briletec.itembeacon.ItemBeacon", "onInitialize");
    }
}
