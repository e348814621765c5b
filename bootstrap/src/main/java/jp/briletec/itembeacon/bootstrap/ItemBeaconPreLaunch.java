/*
 * Prepares the version-specific runtime during pre-launch, before the main and client entrypoints
 * run.
 */
package jp.briletec.itembeacon.bootstrap;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class ItemBeaconPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        ItemBeaconRuntime.ensureConfigured();
    }
}
