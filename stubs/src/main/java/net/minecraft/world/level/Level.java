// Stand-in for the game's client level: the blocks, entities, time and biome of one dimension.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private static final Identifier DIMENSION = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final ResourceKey<Biome> biome;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long dayTime;

    public Level(ResourceKey<Level> dimension, ResourceKey<Biome> biome, long dayTime) {
        this.dimension = dimension;
        this.biome = biome;
        this.dayTime = dayTime;
    }

    public boolean isClientSide() {
        // Always true in this stub, whereas the game's Level answers per instance and gives false
        // on the server.
        return true;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives the same biome in this stub, unlike the game, where the biome
        // depends on the position.
        return Holder.of(biome);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
    }

    public boolean isSolid(BlockPos pos) {
        return getBlockState(pos).getBlock().isSolid();
    }

    /** Whether no solid block stands anywhere above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos other : blocks.keySet()) {
            if (other.getX() == pos.getX() && other.getZ() == pos.getZ() && other.getY() > pos.getY()
                    && isSolid(other)) return false;
        }
        return dimension == OVERWORLD || dimension == END;
    }

    /** 0 by day, 11 by night (ticks 13000 to 23000 of each day). */
    public int getSkyDarken() {
        // The game's sky darkening instead changes gradually with the sun's angle and with rain
        // and thunder, not in a single step.
        long time = Math.floorMod(dayTime, 24_000L);
        return time >= 13_000 && time < 23_000 ? 11 : 0;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One game tick: the clock moves on; a dead creature goes once its death animation is over. */
    public void tickTime() {
        dayTime++;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && living.isDeadOrDying()
                    && ++living.deathTime >= 20) removeEntity(entity);
        }
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }
}
