// Stand-in for Minecraft's Resource: only what ItemBeacon and the launcher call.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** One file found in a pack. */
public final class Resource {
    private final URL location;

    public Resource(URL location) {
        this.location = location;
    }

    /** A fresh stream each call (jar caches are not used, so no jar stays open). */
    public InputStream open() throws IOException {
        URLConnection connection = location.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
