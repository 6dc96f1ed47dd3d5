/*
 * Extends the client's local player with a stored Input slot and a way to switch off vanilla
 * auto-jump. Auto-jump is blocked when either a manual flag or a per-tick system flag is set. The
 * manual flag changes only through setAutoJumpSuppressed. The system flag is recomputed at the
 * head of every aiStep: it is on only while the animation controller runs in PARALLEL_GRAPH mode
 * and its root-motion policy strips vanilla horizontal travel. updateAutoJump reads both flags as
 * they were last set.
 */
package cn.tallenia.spark_core.mixin.extension;

import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimMode;
import cn.tallenia.spark_core.entity.player.ILocalPlayerPatch;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 为本地玩家添加保存原始输入的功能
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin extends AbstractClientPlayer implements ILocalPlayerPatch {

    @Shadow
    public Input input;

    @Shadow
    private int autoJumpTime;

    private final LocalPlayer player = (LocalPlayer) (Object) this;

    @Unique
    private Input _1_21_1_neoforge$input0 = this.input;
    
    @Unique
    private boolean spark_core$autoJumpSuppressed = false;

    @Unique
    private boolean spark_core$autoJumpSuppressedBySystem = false;

    public LocalPlayerMixin(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, gameProfile);
    }
    
    @Override
    public @NotNull Input getSavedInput() {
        return _1_21_1_neoforge$input0;
    }

    @Override
    public void setSavedInput(@NotNull Input input) {
        _1_21_1_neoforge$input0 = input;
    }

    @Override
    public boolean getAutoJumpSuppressed() {
        return spark_core$autoJumpSuppressed;
    }

    @Override
    public void setAutoJumpSuppressed(boolean suppressed) {
        spark_core$autoJumpSuppressed = suppressed;
        // Zeroing autoJumpTime when suppression turns on cancels a jump that is already counting
        // down; turning suppression off leaves the counter alone.
        if (suppressed) {
            autoJumpTime = 0;
        }
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void spark_core$disableAutoJump_aiStep(CallbackInfo ci) {
        // Cleared first so the system flag holds only while this tick's animation state still asks
        // for it.
        spark_core$autoJumpSuppressedBySystem = false;
        if (((Object) this) instanceof IEntityAnimatable<?> animatable && animatable.getAnimController().getMode() == AnimMode.PARALLEL_GRAPH) {
            var policy = animatable.getAnimController().getRootMotionConfig().getRuntimePolicy();
            spark_core$autoJumpSuppressedBySystem = policy.getStripsVanillaHorizontalTravel();
        }
        if (spark_core$autoJumpSuppressed || spark_core$autoJumpSuppressedBySystem) {
            this.autoJumpTime = 0;
        }
    }

    /**
     * Cancelling at HEAD keeps vanilla from starting a new auto-jump countdown while either flag
     * is set.
     */
    @Inject(method = "updateAutoJump", at = @At("HEAD"), cancellable = true)
    private void spark_core$disableAutoJump_updateAutoJump(float movementX, float movementZ, CallbackInfo ci) {
        if (spark_core$autoJumpSuppressed || spark_core$autoJumpSuppressedBySystem) {
            this.autoJumpTime = 0;
            ci.cancel();
        }
    }

}
