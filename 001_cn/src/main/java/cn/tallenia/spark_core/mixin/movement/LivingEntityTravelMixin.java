/*
 * Adjusts vanilla movement in LivingEntity.travel for entities whose animation controller runs in
 * parallel-graph mode. Before travel runs, the travel-vector modifier handles horizontal motion.
 * During a mesh recovery wait or forward push it strips horizontal input and velocity. Otherwise,
 * when root motion owns the X or Z axis, it scales horizontal input by the retention factor. The
 * head injection handles vertical motion. It either freezes vertical motion at an anchor Y, or it
 * turns gravity off for upward buffered root motion. The tail injection repeats the freeze and
 * restores gravity; per-entity unique fields carry that state from head to tail within one travel
 * call. A separate head/return pair logs the travel result for players when issue tracing is on.
 * Step-up and ground jumps are also blocked while the controller asks for it.
 */
package cn.tallenia.spark_core.mixin.movement;

import cn.tallenia.spark_core.SparkCore;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimController;
import cn.tallenia.spark_core.animation.anim.AnimMode;
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig;
import cn.tallenia.spark_core.debug.RootMotionDiagnostics;
import cn.tallenia.spark_core.debug.YWriteTrace;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTravelMixin {

    /**
     * NaN until the first head injection stores the pre-travel Y; the tail skips all of its work
     * while this is not finite.
     */
    @Unique
    private double spark_core$travelOldY = Double.NaN;
    /**
     * True only when this mixin itself switched no-gravity on, so the tail turns it off again only
     * in that case. Entities that already had no-gravity keep it.
     */
    @Unique
    private boolean spark_core$restoreNoGravityAfterTravel = false;
    /**
     * Set at the head when the vertical freeze is active, so the tail re-zeroes vertical velocity
     * and re-pins Y after travel has moved the entity.
     */
    @Unique
    private boolean spark_core$freezeVerticalMotionForMeshRecoveryWait = false;
    @Unique
    private Vec3 spark_core$rootMotionTraceTravelStartPos = null;
    @Unique
    private Vec3 spark_core$rootMotionTraceTravelStartDm = null;
    /**
     * Set only at the head of a traced travel call and cleared at return, so the two snapshot
     * fields are read only when this call captured them.
     */
    @Unique
    private boolean spark_core$rootMotionTraceTravelActive = false;

    @Inject(method = "travel", at = @At("HEAD"))
    private void spark_core$beginRootMotionTravelTrace(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Cleared first so that a flag left from an earlier call can never produce a result log
        // for an untraced call.
        spark_core$rootMotionTraceTravelActive = false;
        if (!RootMotionDiagnostics.issueTraceEnabled()) return;
        if (!(self instanceof Player)) return;
        if (!(self instanceof IEntityAnimatable<?> animatable)) return;
        RootMotionConfig config = animatable.getAnimController().getRootMotionConfig();
        if (!config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) return;
        spark_core$rootMotionTraceTravelStartPos = self.position();
        spark_core$rootMotionTraceTravelStartDm = self.getDeltaMovement();
        spark_core$rootMotionTraceTravelActive = true;
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void spark_core$finishRootMotionTravelTrace(Vec3 travelVector, CallbackInfo ci) {
        // The return hook fires at every return point of travel, so the flag also keeps a single
        // call from logging twice.
        if (!spark_core$rootMotionTraceTravelActive) return;
        spark_core$rootMotionTraceTravelActive = false;
        LivingEntity self = (LivingEntity) (Object) this;
        Vec3 startPos = spark_core$rootMotionTraceTravelStartPos;
        Vec3 startDm = spark_core$rootMotionTraceTravelStartDm;
        if (startPos == null || startDm == null) return;
        Vec3 endPos = self.position();
        Vec3 actualDelta = endPos.subtract(startPos);
        // This cast holds because the active flag is set only after the IEntityAnimatable check at
        // the head.
        RootMotionConfig config = ((IEntityAnimatable<?>) self).getAnimController().getRootMotionConfig();
        SparkCore.LOGGER.info(
                "[RootMotion-TravelResult] side={} id={} tick={} posBefore={} posAfter={} actualDelta={} dmBefore={} dmAfter={} travelInput={} axisMask={} retention={} onGround={} noGravity={}",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                self.level().getGameTime(),
                startPos,
                endPos,
                actualDelta,
                startDm,
                self.getDeltaMovement(),
                travelVector,
                config.getAxisMask(),
                config.getVanillaMovementRetention(),
                self.onGround(),
                self.isNoGravity()
        );
    }

    /**
     * mesh recovery 等待/前推期间清除水平 travel 输入与水平速度；
     * 否则在 root motion 接管水平轴时按 retention 缩放水平 travel 输入。
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 sparkcore$stripHorizontalTravel(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof IEntityAnimatable<?> animatable)) return travelVector;
        AnimController controller = animatable.getAnimController();
        // Only parallel-graph mode is altered; in every other mode the travel vector passes
        // through unchanged.
        if (controller.getMode() != AnimMode.PARALLEL_GRAPH) return travelVector;

        boolean freezeHorizontalForMeshRecoveryWait = controller.shouldFreezeHorizontalMotionForMeshRecoveryWait();
        boolean forwardPushOwnsHorizontal = controller.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush();
        if (freezeHorizontalForMeshRecoveryWait || forwardPushOwnsHorizontal) {
            Vec3 deltaMovement = self.getDeltaMovement();
            Vec3 originalDeltaMovement = deltaMovement;
            // Velocity is rewritten only when a horizontal component exceeds 1e-6, and Y is kept.
            // For example, (0.2, -0.08, 0.0) becomes (0.0, -0.08, 0.0), so vertical physics still
            // applies.
            if (Math.abs(deltaMovement.x) > 1.0E-6 || Math.abs(deltaMovement.z) > 1.0E-6) {
                self.setDeltaMovement(0.0, deltaMovement.y, 0.0);
            }
            // Vertical input is kept, so only the horizontal share of travel is held.
            Vec3 strippedTravelVector = new Vec3(0.0, travelVector.y, 0.0);
            Vec3 deltaMovementAfter = self.getDeltaMovement();
            SparkCore.LOGGER.info(
                    "[Travel-HOLD] side={} id={} tick={} pos=({}, {}, {}) onGround={} noGravity={} originalTravel={} strippedTravel={} dmBefore={} dmAfter={} waitRepress={} freezeReason={} freezeHorizontal={} forwardPushOwnsHorizontal={} freezeVertical={}",
                    self.level().isClientSide ? "client" : "server",
                    self.getId(),
                    self.level().getGameTime(),
                    self.getX(),
                    self.getY(),
                    self.getZ(),
                    self.onGround(),
                    self.isNoGravity(),
                    travelVector,
                    strippedTravelVector,
                    originalDeltaMovement,
                    deltaMovementAfter,
                    controller.shouldPauseMeshCompensationRestoreForInputWait(),
                    controller.meshRecoveryHorizontalFreezeReason(),
                    freezeHorizontalForMeshRecoveryWait,
                    forwardPushOwnsHorizontal,
                    controller.shouldFreezeVerticalMotionForMeshRecoveryWait()
            );
            return strippedTravelVector;
        }

        RootMotionConfig config = controller.getRootMotionConfig();
        if (!config.getEnabled()) return travelVector;

        // The verbose trace is limited to configs that map the Y axis and is sampled every 10th
        // tick of the entity.
        if (RootMotionDiagnostics.verboseEnabled() && config.getAxisMask().getY()) {
            if (self.tickCount % 10 == 0) {
                Vec3 dm = self.getDeltaMovement();
                SparkCore.LOGGER.info(
                        "[RootMotion-Travel] side={} id={} travel=({}, {}, {}) dm=({}, {}, {}) onGround={} noGravity={}",
                        self.level().isClientSide ? "client" : "server",
                        self.getId(),
                        travelVector.x, travelVector.y, travelVector.z,
                        dm.x, dm.y, dm.z,
                        self.onGround(),
                        self.isNoGravity()
                );
            }
        }

        if (!config.getRuntimePolicy().getAppliesRootMotion()) return travelVector;

        // retain_horizontal(root_motion_retention) 只做 travel 输入缩放。
        if (!config.getAxisMask().getX() && !config.getAxisMask().getZ()) return travelVector;

        // Retention is clamped to [0, 1], and anything at or above 0.9999 counts as full retention
        // and returns the input as is. For example, retention 0.25 turns input (0.98, 0, 0.5) into
        // (0.245, 0, 0.125), while a config value of 1.7 clamps to 1 and changes nothing.
        double retention = Math.max(0.0, Math.min(1.0, config.getVanillaMovementRetention()));
        if (retention >= 0.9999) return travelVector;

        SparkCore.LOGGER.trace(
                "[Travel] retainHorizontal(root_motion_retention) side={} id={} retention={} original=({}, {}, {})",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                retention,
                travelVector.x,
                travelVector.y,
                travelVector.z
        );
        return new Vec3(
                travelVector.x * retention,
                travelVector.y,
                travelVector.z * retention
        );
    }

    /**
     * Returning 0 from maxUpStep keeps travel from lifting the entity onto blocks while the
     * controller owns movement.
     */
    @Inject(method = "maxUpStep", at = @At("HEAD"), cancellable = true)
    private void spark_core$suppressVanillaStepUpDuringTakeover(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof IEntityAnimatable<?> animatable)) return;
        AnimController controller = animatable.getAnimController();
        if (controller.getMode() != AnimMode.PARALLEL_GRAPH) return;
        if (controller.shouldSuppressVanillaStepUp()) {
            cir.setReturnValue(0.0f);
        }
    }

    /**
     * The same step-up predicate gates ground jumps; cancelling at the head skips the whole jump
     * impulse.
     */
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void spark_core$suppressVanillaGroundJumpDuringTakeover(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof IEntityAnimatable<?> animatable)) return;
        AnimController controller = animatable.getAnimController();
        if (controller.getMode() != AnimMode.PARALLEL_GRAPH) return;
        if (controller.shouldSuppressVanillaStepUp()) {
            ci.cancel();
        }
    }

    @Inject(method = "travel", at = @At("HEAD"))
    private void spark_core$traceTravelHead(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Y is captured before any type check, so the tail can trace Y writes for every living
        // entity, not only animatable ones.
        spark_core$travelOldY = self.getY();
        // Both flags are reset on each call so a previous travel's state cannot make the tail
        // restore gravity or re-freeze wrongly.
        spark_core$restoreNoGravityAfterTravel = false;
        spark_core$freezeVerticalMotionForMeshRecoveryWait = false;

        if (!(self instanceof IEntityAnimatable<?> animatable)) return;
        AnimController controller = animatable.getAnimController();
        if (controller.getMode() != AnimMode.PARALLEL_GRAPH) return;

        // The freeze zeroes vertical velocity and only ever raises the entity to the anchor, never
        // lowers it. With anchor 64.0, Y 63.9 is moved to 64.0, while Y 64.3 is left alone.
        // Returning here also skips the root-motion gravity branch below.
        if (controller.shouldFreezeVerticalMotionForMeshRecoveryWait()) {
            Vec3 deltaMovement = self.getDeltaMovement();
            if (Math.abs(deltaMovement.y) > 1.0E-6) {
                self.setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
            }
            Double anchorY = controller.meshRecoveryVerticalFreezeAnchorY();
            if (anchorY != null && Double.isFinite(anchorY) && self.getY() < anchorY - 1.0E-5) {
                self.setPos(self.getX(), anchorY, self.getZ());
            }
            if (!self.isNoGravity()) {
                self.setNoGravity(true);
                spark_core$restoreNoGravityAfterTravel = true;
            }
            spark_core$freezeVerticalMotionForMeshRecoveryWait = true;
            return;
        }

        RootMotionConfig config = controller.getRootMotionConfig();
        if (!config.getEnabled()) return;
        if (!config.getAxisMask().getY()) return;
        // Gravity is turned off only when the controller says buffered root motion should override
        // vertical movement.
        if (!controller.shouldOverrideBufferedRootMotionVertical()) return;

        // 向上位移时临时关闭重力，travel 结束后在 TAIL 恢复。
        Vec3 deltaMovement = self.getDeltaMovement();
        // Only upward velocity above 1e-5 turns gravity off. If gravity is already off, the
        // restore flag stays false, so the tail leaves it off.
        if (deltaMovement.y <= 1.0E-5) return;
        if (self.isNoGravity()) return;

        self.setNoGravity(true);
        spark_core$restoreNoGravityAfterTravel = true;
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void spark_core$traceTravelTail(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        double oldY = spark_core$travelOldY;
        if (!Double.isFinite(oldY)) return; // Head 未捕获，防御跳过
        double newY = self.getY();
        double deltaY = newY - oldY;
        // YWriteTrace decides from the entity and the Y change whether this travel's vertical
        // write is worth logging.
        if (YWriteTrace.shouldTrace(self, deltaY)) {
            YWriteTrace.log(self, "travel", oldY, newY, travelVector);
        }
        // Travel itself can reintroduce vertical velocity or leave the entity below the anchor, so
        // the head's freeze is applied again after movement.
        if (spark_core$freezeVerticalMotionForMeshRecoveryWait) {
            Vec3 deltaMovement = self.getDeltaMovement();
            if (Math.abs(deltaMovement.y) > 1.0E-6) {
                self.setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
            }
            // This re-checks the instance because this tail hook runs for every LivingEntity and
            // the freeze flag alone does not prove the type.
            if (self instanceof IEntityAnimatable<?> animatable) {
                AnimController controller = animatable.getAnimController();
                Double anchorY = controller.meshRecoveryVerticalFreezeAnchorY();
                if (anchorY != null && Double.isFinite(anchorY) && self.getY() < anchorY - 1.0E-5) {
                    self.setPos(self.getX(), anchorY, self.getZ());
                }
            }
            spark_core$freezeVerticalMotionForMeshRecoveryWait = false;
        }
        // Gravity is restored only when this same call disabled it at the head, so the flag is
        // cleared right after.
        if (!spark_core$restoreNoGravityAfterTravel) return;
        self.setNoGravity(false);
        spark_core$restoreNoGravityAfterTravel = false;
    }
}
