// Stand-in for Forge's player interaction events: right-clicking a block (cancellable).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public final class PlayerInteractEvent {
    private PlayerInteractEvent() {
    }

    public record RightClickBlock(Player player, InteractionHand hand, BlockHitResult hit) {
        public static final CancellableEventBus<RightClickBlock> BUS = new CancellableEventBus<>();

        public Player getEntity() {
            return player;
        }

        public Level getLevel() {
            return player.level();
        }

        public InteractionHand getHand() {
            return hand;
        }

        public BlockHitResult getHitVec() {
            return hit;
        }
    }
}
