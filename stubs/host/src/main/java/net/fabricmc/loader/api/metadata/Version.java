// Stand-in for Fabric Loader's Version.
package net.fabricmc.loader.api.metadata;

public interface Version {
    String getFriendlyString();
}
