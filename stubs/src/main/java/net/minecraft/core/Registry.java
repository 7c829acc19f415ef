// Stand-in for the game's registries: names each registered object.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public synchronized <V extends T> V register(Identifier id, V value) {
        keys.put(value, id);
        return value;
    }

    /** The name the object was registered under, or null for an unregistered one. */
    public synchronized Identifier getKey(T value) {
        // The game's block, item and entity registries give their default entry here, not null.
        return keys.get(value);
    }

    /** The object registered under the name, or null for an unknown name. */
    public synchronized T get(Identifier id) {
        for (Map.Entry<T, Identifier> entry : keys.entrySet()) if (entry.getValue().equals(id)) return entry.getKey();
        return null;
    }
}
