/*
 * Loader entry point that does setup only on the client: it installs the Forge key hook and then
 * runs the shared initialisation.
 */
package com.obbevio.arazvoice.platform.forge;

import com.obbevio.arazvoice.ArazVoice;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge 入口：只做平台装配，再调入共享的 ArazVoice.init()。
 */
@Mod("araz_voice")
public final class ForgeAddonEntrypoint {
    public ForgeAddonEntrypoint(FMLJavaModLoadingContext context) {
        // 客户端专属模组：非客户端环境下不做任何初始化。
        if (FMLEnvironment.dist != Dist.CLIENT) {
            // On a dedicated server neither the platform hooks nor the shared code are set up.
            return;
        }
        // Runs before init so the key collector is already on the bus when the shared code starts
        // adding key mappings.
        ForgeAddonPlatform.bootstrap();
        ArazVoice.init();
    }
}
