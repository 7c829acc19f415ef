// Stand-in for the game's ChatFormatting: text colours and styles.
package net.minecraft;

public enum ChatFormatting {
    DARK_PURPLE, DARK_GRAY, GRAY, RED, ITALIC
}
