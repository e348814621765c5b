// Stand-in for Fabric Loader's launcher interface: what ItemBeaconRuntime calls to add its runtime jar.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public interface FabricLauncher {
    void addToClassPath(Path path);
}
