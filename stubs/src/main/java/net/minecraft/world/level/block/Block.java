// Stand-in for the game's Block: a kind of block, registered under its name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    final boolean solid;

    Block(boolean solid) {
        this.solid = solid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }
}
