/*
 * Builds one NpcLocomotionState for the animation graph from the NPC's measured speed, velocity
 * heading, optional navigation snapshot and physical facing. resolve picks the gait, decides
 * whether the NPC counts as moving, derives speed and direction weight, then turns the input yaw
 * into local blend axes relative to the facing. Snapshot values win when present; otherwise the
 * sprint flag, velocity yaw and facing are used.
 */
package cn.velvatec.npc.animation.parallel_graph

import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationLocomotionMath
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionGait
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2

object NpcLocomotionStateResolver {
    /**
     * Caps speed, so a measured 2.0 becomes 1.5.
     */
    private const val MAX_NORMALIZED_SPEED = 1.5f
    /**
     * Measured speed above this counts as recently moving even without a snapshot.
     */
    private const val MOVE_EPSILON = 0.05f

    fun resolve(
        measuredSpeed: Float,
        velocityYawDeg: Float?,
        snapshot: NpcLocomotionSnapshot?,
        rootMotionOwnsPlanar: Boolean,
        physicalFacingYawDeg: Float,
        mobSprinting: Boolean,
        mobCrouching: Boolean = false
    ): NpcLocomotionState {
        // Without a snapshot, the gait comes only from the sprint flag: SPRINT if sprinting, else
        // WALK.
        val gait = snapshot?.gait ?: if (mobSprinting) NpcLocomotionGait.SPRINT else NpcLocomotionGait.WALK
        val contractGait = when {
            gait.sprinting -> LocomotionGait.SPRINT // 奔跑 → 处于奔跑状态
            mobCrouching -> LocomotionGait.WALK // 潜行 → 处于走路状态
            else -> LocomotionGait.RUN
        }
        val intentActive = snapshot?.wantsMove == true
        val recentlyMoving = snapshot?.recentlyMoving == true || measuredSpeed > MOVE_EPSILON
        // Uses the snapshot yaw first, then the horizontal direction of the snapshot's desired
        // velocity, and is null if neither gives one.
        val snapshotYaw = snapshot?.desiredYawDeg ?: movementYawFromVelocity(snapshot?.desiredVelocity)
        val desiredYaw = Mth.wrapDegrees(snapshotYaw ?: velocityYawDeg ?: physicalFacingYawDeg)
        val intentSpeed = if (intentActive || recentlyMoving) gait.normalizedSpeed else 0f
        // A non-finite measured speed counts as 0. The result is the larger of the two speeds, so
        // measured 0.3 with a gait speed of 1.0 gives 1.0.
        val speed = maxOf(finiteOrZero(measuredSpeed), intentSpeed).coerceIn(0f, MAX_NORMALIZED_SPEED)
        // While moving, the direction weight is full; when idle, it follows speed clamped to 0..1.
        val inputMagnitude = if (intentActive || recentlyMoving) 1f else speed.coerceIn(0f, 1f)
        // When root motion drives planar movement, the snapshot's intended yaw takes priority over
        // the measured velocity yaw.
        val preferSnapshot = rootMotionOwnsPlanar && (intentActive || recentlyMoving)
        val inputYaw = resolveInputYaw(velocityYawDeg, snapshotYaw, physicalFacingYawDeg, preferSnapshot)
        val blendBaseYaw = resolveBlendBaseYaw(physicalFacingYawDeg)
        val axes = AnimationLocomotionMath.localAxesFromWorldYaw(
            baseYawDeg = blendBaseYaw,
            inputYawDeg = inputYaw,
            magnitude = inputMagnitude,
        )
        return NpcLocomotionState(
            gait = gait,
            contractGait = contractGait,
            desiredYawDeg = desiredYaw,
            inputYawDeg = Mth.wrapDegrees(inputYaw),
            blendBaseYawDeg = Mth.wrapDegrees(blendBaseYaw),
            blendAxes = axes,
            speed = speed,
            inputMagnitude = inputMagnitude,
            intentActive = intentActive,
            recentlyMoving = recentlyMoving,
            shouldUseMovingRotation = intentActive || recentlyMoving,
            releaseTicks = snapshot?.releaseTicks ?: 0,
            intentMagnitude = if (intentActive || recentlyMoving) inputMagnitude else speed,
        )
    }

    fun resolveInputYaw(
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean,
    ): Float = if (preferIntent) {
        intentYaw ?: velocityYaw ?: fallbackYaw
    } else {
        velocityYaw ?: intentYaw ?: fallbackYaw
    }

    fun resolveBlendBaseYaw(physicalFacingYaw: Float): Float = physicalFacingYaw

    private fun finiteOrZero(value: Float): Float = if (value.isFinite()) value else 0f

    private fun movementYawFromVelocity(velocity: Vec3?): Float? {
        velocity ?: return null
        val horizontalSqr = velocity.x * velocity.x + velocity.z * velocity.z
        // Near-zero horizontal velocity has no stable direction, so no yaw is returned.
        if (horizontalSqr <= 1.0E-8) return null
        // atan2(-x, z) gives 0 for +Z and 90 for -X, so velocity (-1, 0, 0) yields 90.
        return Mth.wrapDegrees(Math.toDegrees(atan2(-velocity.x, velocity.z)).toFloat())
    }

}
