package com.obbevio.arazvoice.platform.fabric;

import com.obbevio.arazvoice.ArazVoice;

import net.fabricmc.api.ClientModInitializer;

/** Fabric entrypoint for the shared addon core. */
public class FabricAddonEntrypoint implements ClientModInitializer {
    /**
     * Runs on the client only; all shared setup goes through the core init.
     */
    @Override
    public void onInitializeClient() {
        ArazVoice.init();
    }
}
