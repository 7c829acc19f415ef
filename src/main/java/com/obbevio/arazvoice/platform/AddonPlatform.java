/*
 * Defines the contract that shared code uses for every loader-specific hook: commands, keys, tick,
 * login and logout, block and entity interactions, config path and settings screen. The single
 * implementation is found once through ServiceLoader and exposed as I, so callers register
 * everything through AddonPlatform.I rather than through loader APIs.
 */
package com.obbevio.arazvoice.platform;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 平台抽象：公共代码通过 I 取得唯一实现，平台相关的注册都经由此接口。
 */
public interface AddonPlatform {

    /** 平台实例：由所在加载器构建的 META-INF/services 指定实现（本构建为 Forge）。 */
    AddonPlatform I = ServiceLoader.load(AddonPlatform.class, AddonPlatform.class.getClassLoader()).findFirst().orElseThrow();

    /** 注册客户端命令，sender 由平台提供 */
    void clientCommand(CommandTree tree);

    /** 注册按键，onReady 里拿到创建好的 KeyMapping */
    void registerKey(String name, int keyCode, String category, Consumer<KeyMapping> onReady);

    /** 注册客户端 TICK_END，监听器收到当前 Minecraft。 */
    void onClientTickEnd(Consumer<Minecraft> listener);

    /** 加入服务器，回调在主线程 */
    void onLogin(Consumer<Minecraft> listener);

    /** 断开服务器 */
    void onLogout(Runnable listener);

    /** 方块被本地破坏 */
    void onBlockBroken(Consumer<BlockState> listener);

    /** 右键方块 */
    void onBlockUsed(BlockUse listener);

    /** 攻击实体 */
    void onEntityAttacked(EntityAttack listener);

    /** 配置目录，平台统一提供，公共逻辑不自己拼路径 */
    Path configDir();

    /** 注册设置界面的 Screen 工厂。 */
    void settingsScreen(Function<Screen, Screen> factory);

    /**
     * The command source type S is left to the platform, so shared code builds its command tree
     * and sends replies only through the supplied sender, without naming the loader's source
     * class.
     */
    @FunctionalInterface
    interface CommandTree {
        <S> LiteralArgumentBuilder<S> setup(BiConsumer<S, Component> sender);
    }

    /**
     * Receives the acting player, the level, the hand used and the hit result for a right-click on
     * a block.
     */
    @FunctionalInterface interface BlockUse { void onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit); }
    /**
     * Receives the attacking player, a level and the entity being attacked.
     */
    @FunctionalInterface interface EntityAttack { void onHit(Player player, Level level, Entity target); }
}
