package com.obbevio.arazvoice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The one place for the client calls whose form changes between game versions: the open screen,
 * chat lines, the overlay line and the biome name.
 */
public final class Compat {

    private Compat() {}

    public static Screen currentScreen(Minecraft mc) {
        return mc.gui.screen();
    }

    public static void openScreen(Minecraft mc, Screen screen) {
        mc.gui.setScreen(screen);
    }

    public static void printToChat(Minecraft mc, Component message) {
        mc.gui.hud.getChat().addClientSystemMessage(message);
    }

    /** The short line above the hotbar. */
    public static void overlayMessage(Minecraft mc, Component message) {
        mc.gui.hud.setOverlayMessage(message, false);
    }

    /** A readable biome name such as "dark forest", or null when there is none. */
    public static String biome(Minecraft mc, BlockPos pos) {
        // No level, so no biome to name.
        if (mc.level == null) return null;
        // Only the key's path is kept, without its namespace: dark_forest becomes "dark forest". A
        // biome without a key gives null.
        return mc.level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().getPath().replace('_', ' '))
                .orElse(null);
    }
}
