// Stand-in for the game's Holder: a registered value known by its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> of(ResourceKey<T> key) {
        return () -> Optional.ofNullable(key);
    }
}
