// Stand-in for the game's Item: a kind of item, registered under its name.
package net.minecraft.world.item;

public class Item {
}
