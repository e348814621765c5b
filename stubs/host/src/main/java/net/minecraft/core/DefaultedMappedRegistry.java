// Stand-in for Minecraft's DefaultedMappedRegistry: only what ItemBeacon and the launcher call.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Values by id and ids by value (identity); an unregistered value's key is the default key. */
public final class DefaultedMappedRegistry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keyByValue = new IdentityHashMap<>();

    public DefaultedMappedRegistry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /** Throws IllegalStateException when the id or the value is already registered. */
    public <V extends T> V register(Identifier key, V value) {
        if (byKey.containsKey(key) || keyByValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration: " + key);
        }
        byKey.put(key, value);
        keyByValue.put(value, key);
        return value;
    }

    public Identifier getKey(T value) {
        return keyByValue.getOrDefault(value, defaultKey);
    }

    /** Null when nothing is registered under the id. */
    public T getValue(Identifier key) {
        return byKey.get(key);
    }

    /** The registered ids in registration order (read-only). */
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byKey.keySet());
    }
}
