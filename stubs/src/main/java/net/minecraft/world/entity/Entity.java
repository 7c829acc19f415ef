// Stand-in for the game's Entity: something with a place, a facing and a size in a level.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    /** Yaw and pitch in degrees, as the game keeps them. */
    private float yRot;
    private float xRot;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Turns the entity to face a point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        // Every type's eyes sit at 0.85 of its height, which is the game's default; the game gives
        // the player its own eye height of 1.62.
        return position.y + type.height * 0.85;
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here, while the game uses it to blend the previous tick's
        // rotation into the current one.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public AABB getBoundingBox() {
        double half = type.width / 2;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + type.height, position.z + half);
    }

    public double distanceToSqr(Entity other) {
        return position.subtract(other.position).lengthSqr();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isInWater() {
        // Only the block at the feet is checked, where the game tests the whole bounding box
        // against water each tick.
        return level != null && level.getBlockState(blockPosition()).getBlock() == Blocks.WATER;
    }
}
