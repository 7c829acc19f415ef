// Stand-in for the game's KeyMapping: a named key binding the host presses and releases.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final Category category;
    private volatile boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isDown() {
        return down;
    }

    /** A press counts one click that the mod may take. */
    public synchronized void setDown(boolean down) {
        // The game's setDown only sets the state; there, presses are counted by click.
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    @Override
    public String toString() {
        return name + " (key " + keyCode + ", " + category.id() + ")";
    }

    /** The group a key is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
