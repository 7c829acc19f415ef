// Stand-in for the game's Player: a living entity with an inventory, hands, a game mode and a bed.
package net.minecraft.world.entity.player;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final RandomSource random;
    private boolean creative;
    private boolean sleeping;

    public Player(Level level, RandomSource random) {
        super(EntityType.PLAYER, level, 20);
        this.random = random;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.OFF_HAND_SLOT);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    /** Whether no solid block stands between the eyes of the two. */
    public boolean hasLineOfSight(Entity other) {
        // This stub samples four points per block along the eye-to-eye line, leaving out the two
        // end blocks, and only asks whether each block is solid; the game's Player ray-traces
        // against block collision shapes instead.
        Vec3 from = getEyePosition();
        Vec3 step = other.getEyePosition().subtract(from);
        int steps = (int) Math.ceil(step.length() * 4);
        for (int i = 1; i < steps; i++) {
            Vec3 at = from.add(step.x * i / steps, step.y * i / steps, step.z * i / steps);
            if (level().isSolid(net.minecraft.core.BlockPos.containing(at.x, at.y, at.z))) return false;
        }
        return true;
    }
}
