/*
 * At the start of Camera.setup, when RtsNpcPlacementClient approves a restore for the entity, sets
 * both the current and previous eye height to the entity's present eye height, so the camera is at
 * that height at once instead of easing toward it.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在相机 setup 开始时按需把眼高直接恢复为实体当前眼高，清除尚未消费的眼高插值。
 */
@Mixin(Camera.class)
public abstract class RtsCameraEyeHeightMixin {

    @Shadow
    private float eyeHeight;

    @Shadow
    private float eyeHeightOld;

    @Inject(method = "setup", at = @At("HEAD"))
    private void dbe_npc$restorePlayerEyeHeight(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo callbackInfo) {
        if (!RtsNpcPlacementClient.consumeCameraEyeHeightRestore(entity)) {
            return;
        }
        float target = entity.getEyeHeight();
        // Giving old and current the same value leaves nothing for partial-tick interpolation to
        // blend between.
        this.eyeHeight = target;
        this.eyeHeightOld = target;
    }
}
