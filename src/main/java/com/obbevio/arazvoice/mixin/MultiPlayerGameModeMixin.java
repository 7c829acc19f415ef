/*
 * Records the block state just before a client-side block break and reports it to the listeners in
 * ClientBlockBreak only when the break succeeds. The HEAD hook stores the state in a per-instance
 * field, and the RETURN hook of the same destroyBlock call reads it and clears it, so the two
 * hooks must run as a pair.
 */
package com.obbevio.arazvoice.mixin;

import com.obbevio.arazvoice.platform.ClientBlockBreak;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 破坏方块完成后通知监听器（跨端统一事件的来源）。
 * HEAD 注入记下破坏前的方块，RETURN 注入仅在 destroyBlock 返回 true 时通知。
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Unique
    private BlockState arazVoice$stateBefore;

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void arazVoice$before(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The state is read before the block is removed, because afterwards the position would no
        // longer hold it. With no loaded level, null is stored and nothing is reported.
        this.arazVoice$stateBefore = this.minecraft.level == null ? null : this.minecraft.level.getBlockState(pos);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void arazVoice$after(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        BlockState before = this.arazVoice$stateBefore;
        // Clearing the field first keeps a stale state from being reported by a later call.
        this.arazVoice$stateBefore = null;
        // getReturnValueZ reads the primitive boolean result, so a break that returned false never
        // notifies anyone.
        if (before != null && cir.getReturnValueZ()) {
            ClientBlockBreak.onBroken(before);
        }
    }
}
