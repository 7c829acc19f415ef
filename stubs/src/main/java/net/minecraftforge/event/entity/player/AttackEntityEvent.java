// Stand-in for Forge's attack event: a player hits an entity (cancellable).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public record AttackEntityEvent(Player player, Entity target) {
    public static final CancellableEventBus<AttackEntityEvent> BUS = new CancellableEventBus<>();

    public Player getEntity() {
        return player;
    }

    public Entity getTarget() {
        return target;
    }
}
