/*
 * Fabric's main initializer hook; it builds a new ItemBeacon and hands initialization to it.
 */
package jp.briletec.itembeacon.fabric;

import jp.briletec.itembeacon.ItemBeacon;

import net.fabricmc.api.ModInitializer;

public final class ItemBeaconFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        new ItemBeacon().onInitialize();
    }
}
