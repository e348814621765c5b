// Stand-in for Fabric Loader's PreLaunchEntrypoint: run before "main" and "client".
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
