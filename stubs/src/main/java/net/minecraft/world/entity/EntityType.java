// Stand-in for the game's EntityType: what kind an entity is, with its size. Registered under its
// name in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("minecraft:player", 0.6f, 1.8f);
    public static final EntityType<Entity> ZOMBIE = register("minecraft:zombie", 0.6f, 1.95f);
    public static final EntityType<Entity> SKELETON = register("minecraft:skeleton", 0.6f, 1.99f);
    public static final EntityType<Entity> ARROW = register("minecraft:arrow", 0.5f, 0.5f);
    public static final EntityType<Entity> COW = register("minecraft:cow", 0.9f, 1.4f);
    public static final EntityType<Entity> VILLAGER = register("minecraft:villager", 0.6f, 1.95f);
    public static final EntityType<Entity> IRON_GOLEM = register("minecraft:iron_golem", 1.4f, 2.7f);

    final float width;
    final float height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Registers a new kind of entity, as the game and other mods do at start. */
    public static <T extends Entity> EntityType<T> register(String id, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.parse(id), new EntityType<>(width, height));
    }
}
