/*
 * Adjusts the optional Shoulder Surfing camera from CameraController state. While a shoulder
 * perspective transition is active, the transition speed multiplier is pinned at 1.0, and after
 * resetState the offset and distance fields are seeded from the configured offset. After each
 * setup, a locked yaw and pitch from CameraController, if any, overwrite both Shoulder Surfing's
 * rotation fields and the vanilla Camera's rotation through CameraRotationInvoker. While the
 * camera entity is target locking, sway is returned as zero. Each injection uses require = 0, so a
 * target that is not found leaves that hook unapplied instead of failing the load.
 */
package cn.velvatec.npc.mixin.client.shouldersurfing;

import cn.velvatec.npc.client.camera.CameraController;
import cn.velvatec.npc.mixin.client.CameraRotationInvoker;

import com.github.exopandora.shouldersurfing.api.config.ICameraConfig;
import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import com.github.exopandora.shouldersurfing.config.Config;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import kotlin.Pair;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 对可选依赖 Shoulder Surfing 的肩视相机进行注入。
 */
@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.client.ShoulderSurfingCamera", remap = false)
public abstract class ShoulderSurfingCameraMixin {

    @Shadow(remap = false)
    private Vec3 offset;

    @Shadow(remap = false)
    private Vec3 offsetO;

    @Shadow(remap = false)
    private Vec3 renderOffset;

    @Shadow(remap = false)
    private Vec3 targetOffset;

    @Shadow(remap = false)
    private double cameraDistance;

    @Shadow(remap = false)
    private double maxCameraDistance;

    @Shadow(remap = false)
    private double maxCameraDistanceO;

    @Shadow(remap = false)
    private Vec2f renderRotation;

    @Shadow(remap = false)
    public abstract void setXRot(float xRot);

    @Shadow(remap = false)
    public abstract void setYRot(float yRot);

    // 过渡进行中时把相机过渡速度倍率固定为 1.0。
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lcom/github/exopandora/shouldersurfing/api/config/ICameraConfig;getCameraTransitionSpeedMultiplier()D", remap = false), require = 0)
    private double dbe_npc$useSingleCameraTransition(ICameraConfig config, Operation<Double> original) {
        // The user's configured multiplier is replaced only while the transition runs; otherwise
        // the configured value passes through unchanged.
        if (CameraController.isShoulderPerspectiveTransitionActive()) {
            return 1.0D;
        }
        return original.call(config);
    }

    /**
     * 过渡进行中时，在 resetState 之后把各偏移与相机距离统一设为配置中的相机偏移，
     * 作为过渡的起始状态。
     */
    @Inject(method = "resetState", at = @At("TAIL"), require = 0, remap = false)
    private void dbe_npc$seedCameraStateFromTransitionStart(CallbackInfo ci) {
        if (!CameraController.isShoulderPerspectiveTransitionActive()) {
            return;
        }
        Vec3 startOffset = Config.CLIENT.getCameraConfig().getOffset();
        // Distance is the offset vector's length; for example, an offset of (3, 0, 4) gives 5.
        double startDistance = startOffset.length();
        // Current, previous, render and target offsets, and all three distance fields, get the
        // same values, so the first frames have nothing to interpolate from and the transition
        // starts exactly at the configured offset.
        this.offset = startOffset;
        this.offsetO = startOffset;
        this.renderOffset = startOffset;
        this.targetOffset = startOffset;
        this.cameraDistance = startDistance;
        this.maxCameraDistance = startDistance;
        this.maxCameraDistanceO = startDistance;
    }

    // setup 结束后用锁定解算出的 yaw/pitch 覆盖肩视相机与原版相机的旋转。
    @Inject(method = "setup", at = @At("TAIL"), require = 0, remap = false)
    private void dbe_npc$resolveLockAfterCollision(Camera camera,
                                                   BlockGetter level,
                                                   float partialTick,
                                                   Entity cameraEntity,
                                                   CallbackInfo ci) {
        // Only a local player's camera is resolved; any other camera entity keeps Shoulder
        // Surfing's own rotation.
        if (!(cameraEntity instanceof LocalPlayer player)) {
            return;
        }
        Pair<Float, Float> angles = CameraController.resolveShoulderSurfingCameraFrame(player,
                partialTick,
                camera.getYRot());
        // A null result means no lock override applies this frame, and the rotation computed by
        // setup stays.
        if (angles == null) {
            return;
        }
        float yaw = angles.getFirst();
        float pitch = angles.getSecond();
        this.setXRot(pitch);
        this.setYRot(yaw);
        // The Vec2f is built as (pitch, yaw), matching the setXRot/setYRot pair above, while the
        // vanilla setter below takes yaw first.
        renderRotation = new Vec2f(pitch, yaw);
        ((CameraRotationInvoker) camera).dbe_npc$setRotation(yaw, pitch);
    }

    @Inject(method = "calcSway", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dbe_npc$disableSwayWhileLocked(Entity cameraEntity,
                                                float partialTick,
                                                CallbackInfoReturnable<Vec2f> cir) {
        // Setting a return value on this cancellable callback skips the sway calculation, so a
        // locked view does not wobble.
        if (CameraController.isTargetLocking(cameraEntity)) {
            cir.setReturnValue(Vec2f.ZERO);
        }
    }
}
