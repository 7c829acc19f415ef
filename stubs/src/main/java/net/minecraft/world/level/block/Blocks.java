// Stand-in for the game's block list: the blocks the host and the tests place and break.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", false);
    public static final Block WATER = register("water", false);
    public static final Block STONE = register("stone", true);
    public static final Block DIRT = register("dirt", true);
    public static final Block COBBLESTONE = register("cobblestone", true);
    public static final Block OAK_PLANKS = register("oak_planks", true);
    public static final Block DIAMOND_ORE = register("diamond_ore", true);
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", true);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", true);
    public static final Block SPAWNER = register("spawner", true);
    public static final Block RED_BED = register("red_bed", false);
    public static final Block TORCH = register("torch", false);

    private Blocks() {
    }

    /**
     * Each block here carries only a solid flag, while the game's blocks carry full properties,
     * shapes and states.
     */
    private static Block register(String name, boolean solid) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), new Block(solid));
    }
}
