/*
 * Reshapes each frame's horizontal root motion so a living entity closes on its combat target
 * without passing inside a spacing distance. wrap looks up the attraction and spacing state by
 * owner UUID, then resolves the target and the required distance. applyCombatWarp may then stretch
 * the root motion toward a predicted target position. Next, limitRootMotionApproach trims only the
 * root-motion part so its path stops at the distance. Non-root movement is kept as is, the
 * vertical component comes from the warp result, and frames with an attraction are logged with a
 * reason string.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.control.action.ActionCombatSpacingSnapshot
import cn.velvatec.npc.control.action.ActionWindowAttraction
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionApplicationFrame
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionApplicationWrapper
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionApplicationWrappers
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

object CombatSpacingRootMotionWrapper : RootMotionApplicationWrapper {

    private const val MAX_TARGET_PREDICTION = 0.15
    private const val TICKS_PER_SECOND = 20.0
    private const val MIN_REMAINING_SECONDS = 0.05
    private const val MAX_ATTRACTION_CORRECTION_PER_TICK = 1.0

    /**
     * wrap only takes part in root-motion application after this adds the object to
     * RootMotionApplicationWrappers.
     */
    fun register() {
        RootMotionApplicationWrappers.add(this)
    }

    override fun wrap(frame: RootMotionApplicationFrame): Vec3 {
        val owner = frame.entity as? LivingEntity
            ?: return frame.combinedDeltaMovement

        val attraction = ActionWindowGameplayEffectState.currentAttraction(owner.uuid)
        val actionSpacing = ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)
        // A zero root step still goes on when an attraction is active, because
        // warpHorizontalRootMotion can create movement from rootStep 0 plus its scheduled
        // correction.
        if (frame.rawRootMotionDelta.horizontalDistanceSqr() <= 1.0e-12 && attraction == null) {
            return frame.combinedDeltaMovement
        }

        // The ignore flag disables spacing only without an attraction; an active attraction
        // overrides it.
        if (attraction == null && CombatSpacingService.data(owner).ignoreRootMotionSpacing) {
            return frame.combinedDeltaMovement
        }

        val rawRootStep = Math.hypot(frame.rawRootMotionDelta.x, frame.rawRootMotionDelta.z)
        val appliedRootStep = Math.hypot(frame.appliedRootMotionDelta.x, frame.appliedRootMotionDelta.z)
        val target = CombatSpacingTargetResolver.resolveTarget(owner, actionSpacing?.targetEntityId)
        if (target == null) {
            if (attraction != null) {
                CombatSpacingAttractionDiagnostics.record(
                    owner = owner,
                    attraction = attraction,
                    reason = "missing_target",
                    rawRootStep = rawRootStep,
                    appliedRootStep = appliedRootStep,
                    outputStep = Math.hypot(frame.combinedDeltaMovement.x, frame.combinedDeltaMovement.z),
                    clamped = false,
                )
            }
            return frame.combinedDeltaMovement
        }

        // The snapshot's distance counts only when it names the same target that was resolved;
        // otherwise the service evaluates the pair afresh.
        val matchingSpacing: ActionCombatSpacingSnapshot? = actionSpacing
            ?.takeIf { it.targetEntityId == target.id }
        val evaluatedDistance = if (matchingSpacing != null) {
            matchingSpacing.requiredDistance
        } else {
            CombatSpacingService.evaluate(owner, target).requiredDistance
        }
        // Fallback order: the evaluated distance, then the default stop distance if an attraction
        // is active, else the frame passes through with no spacing.
        val requiredDistance = evaluatedDistance
            ?: attraction?.let { resolveAttractionStopDistance(null) }
            ?: return frame.combinedDeltaMovement
        val warpOutcome = applyCombatWarp(
            frame = frame,
            owner = owner,
            target = target,
            requiredDistance = requiredDistance,
            attraction = attraction,
        )
        // Splitting off the non-root part lets the clamp act only on root motion. For example,
        // combined x 0.3 with applied root x 0.2 leaves non-root x 0.1, and the warp result minus
        // that 0.1 is the root motion to limit.
        val nonRootMovement = frame.combinedDeltaMovement.subtract(frame.appliedRootMotionDelta)
        val warpedRootMovement = warpOutcome.movement.subtract(nonRootMovement)
        val predictedTarget = predictTargetPosition(owner.position(), target.position(), target.deltaMovement)
        val clampedMovement = limitRootMotionApproach(
            ownerPosition = owner.position(),
            predictedTargetPosition = predictedTarget,
            nonRootMovement = nonRootMovement,
            rootMotionMovement = warpedRootMovement,
            requiredDistance = requiredDistance,
            outputY = warpOutcome.movement.y,
        )

        if (attraction != null) {
            // The clamped flag marks frames where the horizontal output exceeds the applied root
            // step by at least the 1.0 per-tick correction cap.
            val outputStep = Math.hypot(clampedMovement.x, clampedMovement.z)
            CombatSpacingAttractionDiagnostics.record(
                owner = owner,
                attraction = attraction,
                reason = warpOutcome.reason,
                currentDistance = warpOutcome.currentDistance,
                predictedDistance = warpOutcome.predictedDistance,
                requiredDistance = requiredDistance,
                rawRootStep = rawRootStep,
                appliedRootStep = appliedRootStep,
                outputStep = outputStep,
                clamped = outputStep - appliedRootStep >= 1.0 - 1.0e-8,
            )
        }

        return clampedMovement
    }

    /**
     * The root motion is treated as a segment from start (owner plus non-root movement) over t in
     * [0,1]. minimumDistance is min(startDistance, requiredDistance), so an owner already inside
     * the distance may not get any closer but is not pushed out. A required distance that is not
     * finite or not positive returns the full movement.
     */
    internal fun limitRootMotionApproach(
        ownerPosition: Vec3,
        predictedTargetPosition: Vec3,
        nonRootMovement: Vec3,
        rootMotionMovement: Vec3,
        requiredDistance: Double,
        outputY: Double,
    ): Vec3 {
        val startX = ownerPosition.x + nonRootMovement.x
        val startZ = ownerPosition.z + nonRootMovement.z
        val startDistance = Math.hypot(startX - predictedTargetPosition.x, startZ - predictedTargetPosition.z)
        val minimumDistance = requiredDistance
            .takeIf { it.isFinite() && it > 0.0 }
            ?.let { min(startDistance, it) }
            ?: return Vec3(
                nonRootMovement.x + rootMotionMovement.x,
                outputY,
                nonRootMovement.z + rootMotionMovement.z,
            )

        val movementX = rootMotionMovement.x
        val movementZ = rootMotionMovement.z
        val a = movementX * movementX + movementZ * movementZ
        if (a <= 1.0e-12) {
            return Vec3(nonRootMovement.x, outputY, nonRootMovement.z)
        }

        val offsetX = startX - predictedTargetPosition.x
        val offsetZ = startZ - predictedTargetPosition.z
        // Projects the offset onto the movement and clamps it to the segment. For example, offset
        // (-3,0) with movement (2,0) gives a=4 and t=6/4=1.5, which is clamped to 1. The closest
        // distance is then 1, below a minimum of 1.5, so the path is cut.
        val tClosest = (-(offsetX * movementX + offsetZ * movementZ) / a).coerceIn(0.0, 1.0)
        val closestDistance = Math.hypot(
            offsetX + movementX * tClosest,
            offsetZ + movementZ * tClosest,
        )
        if (closestDistance + 1.0e-9 >= minimumDistance) {
            return Vec3(
                nonRootMovement.x + rootMotionMovement.x,
                outputY,
                nonRootMovement.z + rootMotionMovement.z,
            )
        }

        // Earliest point along the root motion path where the distance to the target drops to minimumDistance.
        val b = 2.0 * (offsetX * movementX + offsetZ * movementZ)
        val c = offsetX * offsetX + offsetZ * offsetZ - minimumDistance * minimumDistance
        val discriminant = (b * b - 4.0 * a * c).coerceAtLeast(0.0)
        // The smaller root is the first crossing of the circle. In the example, b=-12 and
        // c=9-2.25=6.75 give a discriminant of 36 and t=(12-6)/8=0.75. The owner moves 1.5 of the
        // 2 blocks and ends exactly 1.5 from the target. The discriminant clamp absorbs rounding
        // when the path only grazes the circle.
        val t = ((-b - sqrt(discriminant)) / (2.0 * a)).coerceIn(0.0, 1.0)
        return Vec3(
            nonRootMovement.x + movementX * t,
            outputY,
            nonRootMovement.z + movementZ * t,
        )
    }

    /**
     * movement is the full combined delta, non-root part included. The distances are null only
     * when no attraction is active.
     */
    private data class AttractionWarpOutcome(
        val movement: Vec3,
        val reason: String,
        val currentDistance: Double?,
        val predictedDistance: Double?,
    )

    private fun applyCombatWarp(
        frame: RootMotionApplicationFrame,
        owner: LivingEntity,
        target: LivingEntity,
        requiredDistance: Double,
        attraction: ActionWindowAttraction?,
    ): AttractionWarpOutcome {
        if (attraction == null) {
            return AttractionWarpOutcome(frame.combinedDeltaMovement, "inactive", null, null)
        }

        val activationDistance = attraction.activationDistance
        val currentDistance = Math.hypot(target.x - owner.x, target.z - owner.z)
        val predictedTarget = predictTargetPosition(owner.position(), target.position(), target.deltaMovement)
        val predictedDistance = Math.hypot(predictedTarget.x - owner.x, predictedTarget.z - owner.z)
        /**
         * The first matching check wins. For example, an overlapping target inside an invalid
         * activation distance reports invalid_activation_distance.
         */
        val blockedReason = when {
            !activationDistance.isFinite() || activationDistance <= 0.0 -> "invalid_activation_distance"
            currentDistance <= 1.0e-6 -> "overlapping_target"
            currentDistance > activationDistance -> "outside_activation_distance"
            predictedDistance <= requiredDistance -> "predicted_within_stop_distance"
            else -> null
        }
        if (blockedReason != null) {
            return AttractionWarpOutcome(frame.combinedDeltaMovement, blockedReason, currentDistance, predictedDistance)
        }

        /**
         * The warp aims at the predicted target position rather than the current one, matching the
         * prediction used later by the clamp.
         */
        val warpedRoot = warpHorizontalRootMotion(
            ownerPosition = owner.position(),
            targetPosition = predictedTarget,
            rootMotionDelta = frame.appliedRootMotionDelta,
            requiredDistance = requiredDistance,
            remainingSeconds = attraction.remainingSeconds,
        ) ?: return AttractionWarpOutcome(frame.combinedDeltaMovement, "no_remaining_gap", currentDistance, predictedDistance)

        /**
         * Only the horizontal applied root motion is swapped for the warped one; y stays that of
         * the combined movement.
         */
        return AttractionWarpOutcome(
            movement = Vec3(
                frame.combinedDeltaMovement.x - frame.appliedRootMotionDelta.x + warpedRoot.x,
                frame.combinedDeltaMovement.y,
                frame.combinedDeltaMovement.z - frame.appliedRootMotionDelta.z + warpedRoot.z,
            ),
            reason = "applied",
            currentDistance = currentDistance,
            predictedDistance = predictedDistance,
        )
    }

    /**
     * Spreads the remaining gap over the remaining ticks on top of the root step, pointing
     * straight at the target whatever the original root direction. For example, distance 5 and
     * required 1.5 leave 3.5. With 0.5 s left that is 10 ticks, a correction of 0.35 and, with a
     * root step of 0.2, a step of 0.55. The step is capped at the gap, so the result never
     * overshoots required distance.
     */
    internal fun warpHorizontalRootMotion(
        ownerPosition: Vec3,
        targetPosition: Vec3,
        rootMotionDelta: Vec3,
        requiredDistance: Double,
        remainingSeconds: Double,
    ): Vec3? {
        val dx = targetPosition.x - ownerPosition.x
        val dz = targetPosition.z - ownerPosition.z
        val currentDistance = Math.hypot(dx, dz)
        val rootStep = Math.hypot(rootMotionDelta.x, rootMotionDelta.z)
        if (currentDistance <= requiredDistance || currentDistance <= 1.0e-6) {
            return null
        }

        val remainingDistance = currentDistance - requiredDistance
        // Flooring at 0.05 s gives at least 1 tick, so near the end the whole gap may be scheduled
        // at once, up to the 1.0 cap.
        val remainingTicks = (remainingSeconds.coerceAtLeast(MIN_REMAINING_SECONDS) * TICKS_PER_SECOND)
            .coerceAtLeast(1.0)
        val scheduledCorrection = (remainingDistance / remainingTicks).coerceAtMost(MAX_ATTRACTION_CORRECTION_PER_TICK)
        val targetStep = min(remainingDistance, rootStep + scheduledCorrection)
        return Vec3(dx / currentDistance * targetStep, rootMotionDelta.y, dz / currentDistance * targetStep)
    }

    // Leads the target along the owner-to-target axis by its capped away speed.
    internal fun predictTargetPosition(
        ownerPosition: Vec3,
        targetPosition: Vec3,
        targetVelocity: Vec3,
    ): Vec3 {
        val dx = targetPosition.x - ownerPosition.x
        val dz = targetPosition.z - ownerPosition.z
        val distance = Math.hypot(dx, dz)
        // With no usable axis between coincident positions, the target is returned unchanged.
        if (distance <= 1.0e-6) return targetPosition

        // Projects the velocity onto the unit owner-to-target axis: positive means moving away,
        // and lateral motion is ignored. A target fleeing at 0.4 is led by only 0.15.
        val awaySpeed = (targetVelocity.x * dx + targetVelocity.z * dz) / distance
        val prediction = awaySpeed.coerceIn(-MAX_TARGET_PREDICTION, MAX_TARGET_PREDICTION)
        if (abs(prediction) <= 1.0e-6) return targetPosition

        return Vec3(
            targetPosition.x + dx / distance * prediction,
            targetPosition.y,
            targetPosition.z + dz / distance * prediction,
        )
    }

    /**
     * wrap calls this with null, so an attraction with no evaluated distance stops at
     * DEFAULT_ATTACK_DISTANCE, which is 1.5.
     */
    internal fun resolveAttractionStopDistance(evaluatedDistance: Double?): Double {
        return evaluatedDistance
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: CombatSpacingData.DEFAULT_ATTACK_DISTANCE
    }
}
