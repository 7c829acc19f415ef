// Stand-in for the game's item list: the items the host and the tests hand out.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only these ten items, while the game's Items registers every item in the game.
 */
public final class Items {
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item EMERALD = register("emerald", new Item());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item());
    public static final Item BREAD = register("bread", new Item());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item RED_BED = block(Blocks.RED_BED);

    private Items() {
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
    }
}
