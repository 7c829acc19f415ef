// Stand-in for the game's ItemStack: a number of one item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    /** The item's name as shown, e.g. "Diamond Sword". */
    public Component getHoverName() {
        // Title-cases the registry path, so "diamond_sword" gives "Diamond Sword"; the game shows
        // the item's translated or custom name instead.
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(item).getPath().split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }
}
