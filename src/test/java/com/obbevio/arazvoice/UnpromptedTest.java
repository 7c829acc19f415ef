package com.obbevio.arazvoice;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 9: with unprompted talk on and an Araz near, he speaks on his own as the game ticks. */
class UnpromptedTest {

    @Test
    void commentsOnWhatHeWatchedAndNowAndThenSpeaksFirst() {
        var game = TestGame.launch("\"kendiliginden\": true", "\"anahtar\": \"gsk_test\"").joinAndTalk("unprompted");
        var ore = new BlockPos(2, 63, 2);
        // Not every notable thing gets a comment: he may let one pass; so the player mines on.
        game.tickFastUntil(() -> {
            if (game.chatHas("Araz: I saw it. They mined diamond ore.")) return true;
            // Ore is only placed and mined while he is not thinking. This runs once per 20-tick
            // burst.
            if (!ArazBrain.isThinking()) {
                game.host.mc.level.setBlock(ore, Blocks.DIAMOND_ORE.defaultBlockState());
                game.host.mc.gameMode.destroyBlock(ore);
            }
            return false;
        }, 15, "a comment on the mined ore");

        // Five quiet seconds after his comment, and at least a minute of ticks, he speaks first.
        game.tickFastUntil(() -> game.chatHas("Araz: I am still here."), 15, "a line of his own");
    }
}
