/*
 * Keeps a static list of block-break listeners and calls each of them, in registration order,
 * whenever the mixin reports a completed break.
 */
package com.obbevio.arazvoice.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.level.block.state.BlockState;

/**
 * 「方块被破坏」跨平台统一事件：破坏完成时由 Mixin 通知所有订阅者。
 */
public final class ClientBlockBreak {
    /**
     * Copy-on-write, so a listener added while onBroken is iterating causes no error and is only
     * called from the next break onward.
     */
    private static final List<Consumer<BlockState>> LISTENERS = new CopyOnWriteArrayList<>();

    private ClientBlockBreak() {}

    public static void listen(Consumer<BlockState> listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        LISTENERS.add(listener);
    }

    public static void onBroken(BlockState state) {
        // An exception thrown by one listener leaves the loop, and the listeners after it are not
        // called for that break.
        for (Consumer<BlockState> l : LISTENERS) l.accept(state);
    }
}
