/*
 * Hooks the shared addon's callbacks into NeoForge: commands, ticks, login/logout, right-clicks on
 * blocks and attacks are listened for on the NeoForge game bus, key mappings on the mod bus, and
 * the settings screen through the mod container. The mod bus and container are static fields
 * filled by bootstrap, so bootstrap must run before registerKey or settingsScreen. Each hook
 * method only adds a listener or extension point, and the callback runs later when NeoForge fires
 * the event. Block breaks are handed to ClientBlockBreak.
 */
package com.obbevio.arazvoice.platform.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.arazvoice.Compat;
import com.obbevio.arazvoice.platform.AddonPlatform;
import com.obbevio.arazvoice.platform.ClientBlockBreak;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * NeoForge implementation of {@link AddonPlatform}, backed by the NeoForge
 * game event bus and the mod event bus.
 */
public final class NeoForgeAddonPlatform implements AddonPlatform {

    /**
     * Shared by every instance because it is static and written only by bootstrap.
     */
    private static ModContainer container;
    private static IEventBus modEventBus;

    /** Called from the mod entrypoint constructor. */
    static void bootstrap(IEventBus modBus, ModContainer modContainer) {
        modEventBus = modBus;
        container = modContainer;
    }

    @Override
    public void clientCommand(CommandTree tree) {
        // The tree is built when the dispatcher is offered, and its feedback messages are printed
        // to chat through Compat.printToChat.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, e ->
                e.getDispatcher().register(tree.setup((source, message) ->
                        Compat.printToChat(Minecraft.getInstance(), message))));
    }

    @Override
    public void registerKey(String name, int keyCode, String category, Consumer<KeyMapping> onReady) {
        // The category sits in the "araz_voice" namespace, so category "general" becomes
        // araz_voice:general.
        var cat = new KeyMapping.Category(Identifier.fromNamespaceAndPath("araz_voice", category));
        modEventBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            var keyMapping = new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, cat);
            // The caller receives the mapping before it is registered with the event.
            onReady.accept(keyMapping);
            e.registerCategory(cat);
            e.register(keyMapping);
        });
    }

    @Override
    public void onClientTickEnd(Consumer<Minecraft> listener) {
        // Post fires once at the end of every client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> listener.accept(Minecraft.getInstance()));
    }

    @Override
    public void onLogin(Consumer<Minecraft> listener) {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            Minecraft client = Minecraft.getInstance();
            // The listener is queued on the client with execute instead of running inside the
            // network event handler.
            client.execute(() -> listener.accept(client));
        });
    }

    @Override
    public void onLogout(Runnable listener) {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> listener.run());
    }

    @Override
    public void onBlockBroken(Consumer<BlockState> listener) {
        ClientBlockBreak.listen(listener);
    }

    @Override
    public void onBlockUsed(BlockUse listener) {
        // The player, level, hand and hit result come straight from the right-click event.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, e ->
                listener.onUse(e.getEntity(), e.getLevel(), e.getHand(), e.getHitVec()));
    }

    @Override
    public void onEntityAttacked(EntityAttack listener) {
        // The level is taken from the attacking player, and the target is the entity hit.
        NeoForge.EVENT_BUS.addListener(AttackEntityEvent.class, e ->
                listener.onHit(e.getEntity(), e.getEntity().level(), e.getTarget()));
    }

    @Override
    public Path configDir() {
        // The loader's shared config directory, not a folder specific to this mod.
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // Only the parent screen reaches the factory; the mod argument is unused.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> factory.apply(parent));
    }
}
