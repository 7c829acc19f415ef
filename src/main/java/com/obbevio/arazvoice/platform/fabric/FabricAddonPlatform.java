/*
 * Connects the shared addon core's platform hooks to Fabric API events and loader services. Most
 * hook methods register the given listener with a Fabric event when called, so they must be called
 * before that event first fires to see it. Block-use and attack listeners only observe and return
 * PASS, never changing the interaction. The settings screen factory is kept in a static volatile
 * field that ArazVoiceModMenu reads.
 */
package com.obbevio.arazvoice.platform.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.arazvoice.platform.AddonPlatform;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;

/** Fabric implementation of {@link AddonPlatform}. */
public final class FabricAddonPlatform implements AddonPlatform {
    @Override
    public void clientCommand(CommandTree tree) {
        // The tree gets sendFeedback as its reply function, and building it waits until Fabric
        // fires the command registration event.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(tree.setup(FabricClientCommandSource::sendFeedback)));
    }

    @Override
    public void registerKey(String name, int key, String category,
                            Consumer<KeyMapping> onReady) {
        // The category is namespaced under araz_voice, so a category of "voice" becomes
        // araz_voice:voice.
        KeyMapping.Category organised =
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("araz_voice", category));
        // onReady receives the registered mapping right away, within this call, not on a later
        // event.
        onReady.accept(KeyMappingHelper.registerKeyMapping(
                new KeyMapping(name, InputConstants.Type.KEYSYM, key, organised)));
    }

    @Override
    public void onClientTickEnd(Consumer<Minecraft> listener) {
        ClientTickEvents.END_CLIENT_TICK.register(listener::accept);
    }

    @Override
    public void onLogin(Consumer<Minecraft> listener) {
        // client.execute queues the listener on the client's executor rather than running it
        // inside the join callback.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                client.execute(() -> listener.accept(client)));
    }

    @Override
    public void onLogout(Runnable listener) {
        // Unlike login, this runs directly in the disconnect callback and passes no client.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> listener.run());
    }

    @Override
    public void onBlockBroken(Consumer<BlockState> listener) {
        // Only the block state is forwarded; level, player and position are dropped.
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> listener.accept(state));
    }

    @Override
    public void onBlockUsed(BlockUse listener) {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            listener.onUse(player, level, hand, hit);
            // PASS lets later callbacks and normal handling continue, so the listener cannot
            // cancel the use.
            return InteractionResult.PASS;
        });
    }

    @Override
    public void onEntityAttacked(EntityAttack listener) {
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // The hand and hit result are not forwarded to the listener.
            listener.onHit(player, level, entity);
            return InteractionResult.PASS;
        });
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /** Read by {@link ArazVoiceModMenu} when Mod Menu is present. */
    static volatile Function<Screen, Screen> settingsScreen;

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // A later call replaces the earlier factory; the volatile write makes it visible to the
        // Mod Menu reader.
        settingsScreen = factory;
    }
}
