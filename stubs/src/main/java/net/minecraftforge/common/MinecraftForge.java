// Stand-in for Forge's MinecraftForge: keeps each mod's config-screen factory so the mods list can
// open it (with the mods list as the parent screen).
package net.minecraftforge.common;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public final class MinecraftForge {
    private static volatile Function<Screen, Screen> configScreen;

    private MinecraftForge() {
    }

    public static void registerConfigScreen(Function<Screen, Screen> factory) {
        // Holds one factory only; a second registration replaces the first.
        configScreen = factory;
    }

    public static Function<Screen, Screen> configScreen() {
        return configScreen;
    }
}
