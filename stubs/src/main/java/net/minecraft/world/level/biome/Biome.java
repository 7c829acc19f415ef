// Stand-in for the game's Biome; only its key is read.
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {
    }
}
