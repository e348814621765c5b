/*
 * Fabric's client initializer hook; it builds a new ItemBeaconClient and runs its client-side
 * initialization on it.
 */
package jp.briletec.itembeacon.fabric;

import jp.briletec.itembeacon.client.ItemBeaconClient;

import net.fabricmc.api.ClientModInitializer;

public final class ItemBeaconFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        new ItemBeaconClient().onInitializeClient();
    }
}
