package com.obbevio.arazvoice.platform.neoforge;

import com.obbevio.arazvoice.ArazVoice;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "araz_voice", dist = Dist.CLIENT)
/** NeoForge mod entrypoint: captures the mod bus + container, then inits the shared core. */
public class NeoForgeAddonEntrypoint {
    /**
     * Bootstrap runs before init so the shared core can register listeners against the captured
     * mod bus and container.
     */
    public NeoForgeAddonEntrypoint(IEventBus modBus, ModContainer container) {
        NeoForgeAddonPlatform.bootstrap(modBus, container);
        ArazVoice.init();
    }
}
