// Stand-in for the game's SoundManager: sounds are recorded and printed, not played.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SimpleSoundInstance sound) {
        played.add(sound);
        Minecraft.show("sound", sound.toString());
    }

    public List<SimpleSoundInstance> played() {
        return played;
    }
}
