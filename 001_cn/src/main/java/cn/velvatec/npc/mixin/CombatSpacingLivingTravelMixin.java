/*
 * Keeps a living entity from closing in past a required horizontal distance to a combat target
 * while it moves. The head hook of travel picks the target and the required distance, then stores
 * them in the unique fields with the start X/Z. The tail hook reads those fields and clears the
 * target, then moves the entity by the gap between where travel left it and the limiter's
 * corrected position. It also trims horizontal velocity. The two hooks must run as a pair within
 * one travel call, since the fields carry state only from head to tail.
 */
package cn.velvatec.npc.mixin;

import cn.velvatec.npc.control.action.ActionCombatSpacingSnapshot;
import cn.velvatec.npc.control.action.ActionWindowAttraction;
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingPosition;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService;
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver;
import cn.velvatec.npc.control.combat_spacing.HorizontalMovement;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimController;
import cn.tallenia.spark_core.animation.anim.AnimMode;
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 包住 {@link LivingEntity#travel}：移动前记录开始位置，移动结算后再校正与目标的间距。
 */
@Mixin(LivingEntity.class)
public abstract class CombatSpacingLivingTravelMixin {
    /**
     * Set only when the head hook accepted a target and a usable distance; the tail hook nulls it
     * on entry, so a value never outlives one travel call.
     */
    @Unique
    private LivingEntity dbe_npc$spacingTarget;
    @Unique
    private double dbe_npc$spacingStartX;
    @Unique
    private double dbe_npc$spacingStartZ;
    @Unique
    private double dbe_npc$spacingRequired;
    /**
     * True only when root motion is driving and an action-window attraction exists for this
     * entity's UUID; it enables the extra minimum-distance recovery in the tail hook.
     */
    @Unique
    private boolean dbe_npc$recoverAttackSpacing;

    @Inject(method = "travel", at = @At("HEAD"))
    private void dbe_npc$captureSpacingTravel(Vec3 travelVector, CallbackInfo ci) {
        // Cleared first so every early return below leaves the tail hook with nothing to correct.
        dbe_npc$spacingTarget = null;
        LivingEntity self = (LivingEntity) (Object) this;
        boolean rootMotionDriving = dbe_npc$isRootMotionDriving(self);
        ActionWindowAttraction attraction = rootMotionDriving ? ActionWindowGameplayEffectState.INSTANCE.currentAttraction(self.getUUID()) : null;
        ActionCombatSpacingSnapshot actionSpacing =
            ActionWindowGameplayEffectState.INSTANCE.currentCombatSpacing(self.getUUID());
        dbe_npc$recoverAttackSpacing = attraction != null;

        // Entities whose spacing data asks to ignore root-motion spacing are skipped only while
        // root motion is actually moving them.
        if (rootMotionDriving && CombatSpacingService.INSTANCE.data(self).getIgnoreRootMotionSpacing()) {
            return;
        }

        // The action snapshot's target id is passed as a hint, or null when no action spacing is
        // active.
        LivingEntity target = CombatSpacingTargetResolver.INSTANCE.resolveTarget(
            self,
            actionSpacing != null ? actionSpacing.getTargetEntityId() : null
        );
        if (target == null) {
            return;
        }

        // The snapshot's distance is used only when its target id matches the resolved target;
        // otherwise the service evaluates a distance for this pair.
        Double required = actionSpacing != null && actionSpacing.getTargetEntityId() == target.getId()
            ? actionSpacing.getRequiredDistance()
            : CombatSpacingService.INSTANCE.evaluate(self, target).getRequiredDistance();
        // Null, NaN, infinite, zero or negative distances switch correction off for this call.
        if (required == null || !Double.isFinite(required) || required <= 0.0) {
            return;
        }

        dbe_npc$spacingTarget = target;
        dbe_npc$spacingStartX = self.getX();
        dbe_npc$spacingStartZ = self.getZ();
        dbe_npc$spacingRequired = required;
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void dbe_npc$correctSpacingTravel(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        LivingEntity target = dbe_npc$spacingTarget;
        dbe_npc$spacingTarget = null;
        // The target may have died or been removed while this entity travelled.
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }

        double rawEndX = self.getX();
        double rawEndZ = self.getZ();
        // The limiter gets the start point, the uncorrected end point, the target and the
        // distance, and returns the position the entity should end at.
        CombatSpacingPosition corrected = CombatSpacingMovementLimiter.INSTANCE.correctApproach(
            dbe_npc$spacingStartX,
            dbe_npc$spacingStartZ,
            rawEndX,
            rawEndZ,
            target.getX(),
            target.getZ(),
            dbe_npc$spacingRequired
        );
        if (dbe_npc$recoverAttackSpacing) {
            corrected = CombatSpacingMovementLimiter.INSTANCE.recoverMinimumDistance(
                corrected.getX(),
                corrected.getZ(),
                target.getX(),
                target.getZ(),
                dbe_npc$spacingRequired,
                0.1
            );
        }

        double correctionX = corrected.getX() - self.getX();
        double correctionZ = corrected.getZ() - self.getZ();
        // Corrections of at most 1.0E-7 on both axes skip the extra move call.
        if (Math.abs(correctionX) <= 1.0E-7 && Math.abs(correctionZ) <= 1.0E-7) {
            return;
        }

        // The vertical component is zero, so only horizontal placement changes and the move still
        // goes through normal collision.
        self.move(MoverType.SELF, new Vec3(correctionX, 0.0, correctionZ));

        Vec3 velocity = self.getDeltaMovement();
        // Velocity is limited against the post-correction position; the vertical speed is kept
        // unchanged.
        HorizontalMovement limitedVelocity = CombatSpacingMovementLimiter.INSTANCE.limitApproach(
            self.getX(),
            self.getZ(),
            target.getX(),
            target.getZ(),
            dbe_npc$spacingRequired,
            velocity.x,
            velocity.z
        );
        self.setDeltaMovement(limitedVelocity.getX(), velocity.y, limitedVelocity.getZ());
    }

    @Unique
    private static boolean dbe_npc$isRootMotionDriving(LivingEntity self) {
        if (!(self instanceof IEntityAnimatable<?> animatable)) {
            return false;
        }
        AnimController controller = animatable.getAnimController();
        if (controller.getMode() != AnimMode.PARALLEL_GRAPH) {
            return false;
        }
        RootMotionConfig config = controller.getRootMotionConfig();
        return config.getEnabled() && config.getRuntimePolicy().getAppliesRootMotion() &&
            (config.getAxisMask().getX() || config.getAxisMask().getZ());
    }
}
