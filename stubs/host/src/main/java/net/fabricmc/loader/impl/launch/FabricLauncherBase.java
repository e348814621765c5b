// Stand-in for Fabric Loader's FabricLauncherBase: hands out the running launcher.
package net.fabricmc.loader.impl.launch;

public abstract class FabricLauncherBase {
    private static FabricLauncher launcher;

    private FabricLauncherBase() {
    }

    public static FabricLauncher getLauncher() {
        return launcher;
    }

    static void setLauncher(FabricLauncher value) {
        launcher = value;
    }
}
