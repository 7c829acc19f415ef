// Stand-in for the game's SimpleSoundInstance: one sound to play at a place.
package net.minecraft.client.resources.sounds;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public record SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                                  RandomSource random, double x, double y, double z) {
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s (%s) at %.1f %.1f %.1f", sound.location(),
                source.name().toLowerCase(Locale.ROOT), x, y, z);
    }
}
