/*
 * Gives Mod Menu a config screen factory built from the settings screen function stored in
 * FabricAddonPlatform, if one was set.
 */
package com.obbevio.arazvoice.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public class ArazVoiceModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        Function<Screen, Screen> factory = FabricAddonPlatform.settingsScreen;
        // Null tells Mod Menu there is no screen; reading the field once keeps the check and the
        // reference consistent.
        return factory == null ? null : factory::apply;
    }
}
