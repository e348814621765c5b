// Stand-in for Fabric Loader's ModMetadata: id, name and version from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
