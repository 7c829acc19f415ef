/*
 * Implements AddonPlatform on top of Forge event buses. Most methods attach a bus listener that
 * adapts the Forge event to the shared callback. Key mappings are the exception: registerKey only
 * builds them and adds them to a static list, and the listener installed by bootstrap registers
 * the whole list once RegisterKeyMappingsEvent fires. Block breaks are not taken from a Forge
 * event but forwarded to ClientBlockBreak.
 */
package com.obbevio.arazvoice.platform.forge;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.arazvoice.platform.AddonPlatform;
import com.obbevio.arazvoice.platform.ClientBlockBreak;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge 平台实现：按键、客户端命令、登录/登出、客户端 tick 等均通过事件总线监听。
 */
public final class ForgeAddonPlatform implements AddonPlatform {

    // 按键须在 RegisterKeyMappingsEvent 内注册；先收集后一次性注册。
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();

    /** 仅客户端调用：注册将在 RegisterKeyMappingsEvent 中应用的按键收集器。 */
    static void bootstrap() {
        // The list is read only when the event fires, so keys added by registerKey before that
        // point are all registered together.
        RegisterKeyMappingsEvent.BUS.addListener(event -> KEY_MAPPINGS.forEach(event::register));
    }

    @Override
    public void clientCommand(CommandTree tree) {
        // Each call attaches its own listener. The sender replies with sendSuccess, passing false
        // as its second argument, and a supplier that returns the given message.
        RegisterClientCommandsEvent.BUS.addListener(event ->
            event.getDispatcher().register(tree.setup((c, m) -> c.sendSuccess(() -> m, false))));
    }

    @Override
    public void registerKey(String name, int keyCode, String category, Consumer<KeyMapping> onReady) {
        // 按键分类使用本模组命名空间下的 Category。
        KeyMapping.Category keyCategory = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("araz_voice", category));
        KeyMapping km = new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, keyCategory);
        KEY_MAPPINGS.add(km);
        // onReady receives the mapping at once, before Forge has registered it.
        onReady.accept(km);
    }

    @Override
    public void onClientTickEnd(Consumer<Minecraft> listener) {
        // The event itself is ignored, and listeners are always given the current client instance.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> listener.accept(Minecraft.getInstance()));
    }
    @Override public void onLogin(Consumer<Minecraft> listener) {
        // 回调排入主线程执行。
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(event -> {
            Minecraft c = Minecraft.getInstance();
            // Minecraft.execute hands the callback to the client's main thread instead of running
            // it in the event handler.
            c.execute(() -> listener.accept(c));
        });
    }
    @Override public void onLogout(Runnable listener) {
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e -> listener.run());
    }
    @Override public void onBlockBroken(Consumer<BlockState> listener) {
        // ClientBlockBreak 由 MultiPlayerGameModeMixin 于破坏完成时通知。
        ClientBlockBreak.listen(listener);
    }
    @Override public void onBlockUsed(BlockUse listener) {
        PlayerInteractEvent.RightClickBlock.BUS.addListener(event -> {
            listener.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
            // Returning false leaves the right-click uncancelled, so vanilla handling continues.
            return false;
        });
    }
    @Override public void onEntityAttacked(EntityAttack listener) {
        AttackEntityEvent.BUS.addListener(event -> {
            // The level is taken from the attacking player, not from the target.
            listener.onHit(event.getEntity(), event.getEntity().level(), event.getTarget());
            // Returning false leaves the attack uncancelled.
            return false;
        });
    }

    /**
     * The config directory is the one resolved by the Forge loader.
     */
    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // The factory takes one Screen and returns the settings screen that Forge displays.
        MinecraftForge.registerConfigScreen(factory);
    }
}
