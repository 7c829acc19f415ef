// Stand-in for the game's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, RandomSource random) {
        super(level, random);
    }
}
