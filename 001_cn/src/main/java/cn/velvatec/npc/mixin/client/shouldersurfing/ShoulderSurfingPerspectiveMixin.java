/*
 * Keeps the optional Shoulder Surfing mod's perspective choice steady around CameraController
 * state. While node control or a transition is active, the perspective toggle is cancelled
 * outright; otherwise the manual cycle steps past the shoulder surfing perspective. On tick, the
 * temporary first-person check is forced false whenever ShoulderPerspectiveStability says to
 * suppress it for the current two flags.
 */
package cn.velvatec.npc.mixin.client.shouldersurfing;

import cn.velvatec.npc.client.camera.CameraController;
import cn.velvatec.npc.client.camera.ShoulderPerspectiveStability;

import com.github.exopandora.shouldersurfing.api.client.Perspective;
import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在节点控制肩视视角或过渡进行中时保持第三方视角选择稳定。
 *
 * <p>节点控制或过渡期间屏蔽玩家手动切换视角；手动循环切换时跳过肩视视角；
 * 按需屏蔽第三方的临时第一人称判定。</p>
 */
@Pseudo
@Mixin(targets = "com.github.exopandora.shouldersurfing.client.ShoulderSurfing", remap = false)
public abstract class ShoulderSurfingPerspectiveMixin {

    @Inject(method = "togglePerspective", at = @At("HEAD"), cancellable = true, require = 0)
    private void dbe_npc$blockManualPerspectiveToggleWhileNodeControlled(CallbackInfo callback) {
        // Cancelling at HEAD means neither the cycle wrapper below nor the rest of the toggle runs
        // while either state holds.
        if (CameraController.isShoulderPerspectiveNodeControlled()
                || CameraController.isShoulderPerspectiveTransitionActive()) {
            callback.cancel();
        }
    }

    @WrapOperation(method = "togglePerspective",
            at = @At(value = "INVOKE",
                    target = "Lcom/github/exopandora/shouldersurfing/api/client/Perspective;next(Lcom/github/exopandora/shouldersurfing/api/config/IPerspectiveConfig;)Lcom/github/exopandora/shouldersurfing/api/client/Perspective;",
                    remap = false),
            require = 0)
    private Perspective dbe_npc$skipShoulderPerspectiveInManualCycle(Perspective current,
                                                                     IPerspectiveConfig config,
                                                                     Operation<Perspective> original) {
        Perspective next = original.call(current, config);
        // When next() lands on SHOULDER_SURFING, next() is called once more from that value, so
        // the toggle moves two steps; only one extra step is taken.
        return next == Perspective.SHOULDER_SURFING ? original.call(next, config) : next;
    }

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/github/exopandora/shouldersurfing/client/EventHooks;isTemporaryFirstPerson()Z",
                    remap = false),
            require = 0)
    private boolean dbe_npc$keepPerspectiveStableWhileNodeControlled(Operation<Boolean> original) {
        // Returning false makes tick act as if no temporary first-person condition held; the
        // choice from the two flags is left to ShoulderPerspectiveStability.
        if (ShoulderPerspectiveStability.shouldSuppressTemporaryFirstPerson(
                CameraController.isShoulderPerspectiveNodeControlled(),
                CameraController.isShoulderPerspectiveTransitionActive())) {
            return false;
        }
        return original.call();
    }
}
