/*
 * Turns per-tick jump inputs into four jump flags and writes them to an animation graph controller
 * as 1f/0f parameters. resolve keeps one JumpEpisodeTracker per JumpLayerKey in a concurrent map,
 * so each key's episode state carries across calls and must be advanced once per tick, in order.
 * clearEntity discards that state for an entity. estimateGroundDistance and isStairOrStepContext
 * yield values of the same kind as the input's groundDistance and stairOrStepContext. publish
 * takes the state that resolve returns.
 */
package cn.tallenia.spark_core.animation.parallel_graph.jump

import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB

object JumpLayerResolver {

    /**
     * The request tick already decrements this to 3, so a jump that never leaves the ground keeps
     * isJumping true for that tick and two more grounded ticks, then ends on the fifth grounded
     * tick.
     */
    private const val JUMP_TAKEOFF_GRACE_TICKS = 4
    /**
     * A vertical movement or sampled Y delta at or below this value counts as falling.
     */
    private const val JUMP_FALLING_VERTICAL_THRESHOLD = -0.01f
    /**
     * These three values bound the ground distance that triggers an early landing (see
     * predictPreLandingDistance).
     */
    private const val JUMP_PRE_LANDING_MIN_DISTANCE = 0.35f
    private const val JUMP_PRE_LANDING_MAX_DISTANCE = 0.60f
    private const val JUMP_PRE_LANDING_MARGIN = 0.08f
    /**
     * Default probe depth below the feet, in blocks.
     */
    private const val LANDING_PROBE_DISTANCE = 1.25

    /**
     * Entries are only removed by clearEntity, so a key that stops being resolved keeps its
     * tracker.
     */
    private val trackers = ConcurrentHashMap<JumpLayerKey, JumpEpisodeTracker>()

    /**
     * Advances the key's tracker exactly once; stairOrStepContext and jumpInputActive are copied
     * from the input unchanged.
     */
    fun resolve(input: JumpLayerInput): JumpLayerState {
        val tracker = trackers.getOrPut(input.key) { JumpEpisodeTracker() }
        val snapshot = tracker.update(input)
        return JumpLayerState(
            isJumping = snapshot.isJumping,
            justStarted = snapshot.justStarted,
            falling = snapshot.falling,
            justLanded = snapshot.justLanded,
            stairOrStepContext = input.stairOrStepContext,
            jumpInputActive = input.jumpInputActive
        )
    }

    /**
     * Only the four jump flags are published; the stair context and input flags stay in the
     * returned state.
     */
    fun publish(controller: GraphAnimController, state: JumpLayerState) {
        controller.setGraphParameter("isJumping", state.isJumping.toFloatFlag())
        controller.setGraphParameter("jumpStarted", state.justStarted.toFloatFlag())
        controller.setGraphParameter("jumpFalling", state.falling.toFloatFlag())
        controller.setGraphParameter("jumpLanded", state.justLanded.toFloatFlag())
    }

    /**
     * Removes every tracker whose key has this entity id, whatever the key's other fields.
     */
    fun clearEntity(entityId: UUID) {
        trackers.keys.removeIf { key -> key.entityId == entityId }
    }

    /**
     * Returns how far the feet are above the highest collision top in a column reaching
     * maxDistance below and 0.05 above the feet, or null when nothing is found. Example: feet at
     * 64.4 over a block top at 64.0 gives 0.4.
     */
    fun estimateGroundDistance(entity: Entity, maxDistance: Double = LANDING_PROBE_DISTANCE): Float? {
        val bounds = entity.boundingBox
        val feetY = bounds.minY
        val insetX = 0.03
        val insetZ = 0.03
        val queryBounds = AABB(
            bounds.minX + insetX,
            feetY - maxDistance,
            bounds.minZ + insetZ,
            bounds.maxX - insetX,
            feetY + 0.05,
            bounds.maxZ - insetZ
        )
        var topY: Double? = null
        for (shape in entity.level().getBlockCollisions(entity, queryBounds)) {
            for (box in shape.toAabbs()) {
                // Only boxes topping out at most 0.05 above the feet count, so taller obstacles
                // inside the probe are ignored, and the highest remaining top wins.
                if (box.maxY <= feetY + 0.05) {
                    topY = maxOf(topY ?: box.maxY, box.maxY)
                }
            }
        }
        return topY?.let { groundTop ->
            val distance = (feetY - groundTop).coerceIn(0.0, maxDistance).toFloat()
            distance.takeIf { it.isFinite() }
        }
    }

    /**
     * Returns true as soon as any graph parameter signals stair or step activity: lenient boolean
     * flags, a stair path of more than one entry, a nonzero step height or step delta, or a
     * root-motion takeover whose effector id is "stair" in any case.
     */
    fun isStairOrStepContext(controller: GraphAnimController): Boolean {
        if (controller.getGraphParameter("spark.stair_path.hold.active").readBooleanValue()) return true
        if (controller.getGraphParameter("spark.stair_path.active").readBooleanValue()) return true
        if (controller.getGraphParameter("spark.stair_path.movement_window_active").readBooleanValue()) return true
        if (controller.getGraphParameter("spark.stair_path.takeover.active").readBooleanValue()) return true
        if (controller.getGraphParameter("spark.stair_path.takeover.live_active").readBooleanValue()) return true
        if (controller.getGraphParameter("spark.stair_path.path").readPathSize() > 1) return true
        if (controller.getGraphParameter("spark.locomotion.body_path.takeover_active").readBooleanValue()) return true
        if (controller.getGraphParameter("step_target_active").readBooleanValue()) return true
        if (controller.getGraphParameter("stair_episode_active").readBooleanValue()) return true
        if (controller.getGraphParameter("stair_episode_recent_step_up").readBooleanValue()) return true
        if (controller.getGraphParameter("stair_episode_stairs_detected").readBooleanValue()) return true
        if (controller.getGraphParameter("stair_episode_step_height").readPositiveNumber() > 0.0001) return true
        // A missing, unparseable or non-finite delta reads as 0 and so does not count.
        val stepDeltaY = controller.getGraphParameter("stair_climb_step_delta_y").readFloatValue() ?: 0f
        if (abs(stepDeltaY) > 0.0001f) return true
        if (controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active").readBooleanValue()) {
            val effectorId = controller.getGraphParameter("spark.predict_ik.root_motion_takeover.effector_id")
                ?.toString()
                ?.trim()
            // A null id compares unequal to "stair", so it returns nothing here.
            if (effectorId.equals("stair", ignoreCase = true)) return true
        }
        return false
    }

    /**
     * Numbers count as true above 0.5, strings only as "1", "true", "yes" or "on" after trimming
     * and lowercasing; anything else, null included, is false.
     */
    private fun Any?.readBooleanValue(): Boolean = when (this) {
        is Boolean -> this
        is Number -> this.toDouble() > 0.5
        is String -> this.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }

    /**
     * Non-finite results, unparseable strings and other types all yield null.
     */
    private fun Any?.readFloatValue(): Float? = when (this) {
        is Number -> this.toFloat()
        is String -> this.toFloatOrNull()
        is Boolean -> if (this) 1f else 0f
        else -> null
    }?.takeIf { it.isFinite() }

    /**
     * Negative values clamp to 0; non-numeric or non-finite input yields 0.
     */
    private fun Any?.readPositiveNumber(): Double = when (this) {
        is Number -> this.toDouble()
        is String -> this.toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0

    private fun Any?.readPathSize(): Int = (this as? Collection<*>)?.size ?: 0

    private fun Boolean.toFloatFlag(): Float = if (this) 1f else 0f

    /**
     * Tracks one jump episode: it starts on a rising edge of jump input or gasJumping and ends on
     * landing or when the takeoff grace runs out.
     */
    class JumpEpisodeTracker {
        private var jumpActive = false
        private var wasAirborne = false
        private var takeoffGraceTicksRemaining = 0
        private var previousJumpInputActive = false
        private var previousGasJumping = false
        private var previousEntityY: Double? = null
        /**
         * Makes justLanded fire once per episode, whether from the early ground approach or the
         * actual touchdown.
         */
        private var preLandingFired = false

        /**
         * Computes all edges and motion readings before mutating state, then updates the episode
         * and resets it at its end.
         */
        fun update(input: JumpLayerInput): JumpLayerSnapshot {
            val entityY = input.entityY
            // Null on the first call or when either the current or the previous entityY is
            // missing.
            val sampleDeltaY = entityY?.let { currentY ->
                previousEntityY?.let { previousY -> (currentY - previousY).toFloat() }
            }
            // Only rising edges start a jump, so holding the input does not retrigger it.
            val jumpInputJustPressed = input.jumpInputActive && !previousJumpInputActive
            val gasJumpJustStarted = input.gasJumping && !previousGasJumping
            val takeoffRequested = jumpInputJustPressed || gasJumpJustStarted
            val airborneThisFrame = !input.onGround
            val hasVerticalMotion = input.verticalMovement.isFinite() && abs(input.verticalMovement) > 1e-6f
            val hasMotionSample = hasVerticalMotion || sampleDeltaY != null
            // A NaN verticalMovement compares false, so the sampled delta alone can then decide.
            val fallingThisFrame = input.verticalMovement <= JUMP_FALLING_VERTICAL_THRESHOLD ||
                (sampleDeltaY?.let { delta -> delta <= JUMP_FALLING_VERTICAL_THRESHOLD } ?: false)
            // Captured before any update, so a landing needs the previous tick to have been
            // airborne, and a jump started this tick cannot also land this tick.
            val wasAirborneBeforeUpdate = wasAirborne
            val preLandingDistance = predictPreLandingDistance(input, sampleDeltaY)

            previousJumpInputActive = input.jumpInputActive
            previousGasJumping = input.gasJumping

            var justStarted = false
            // Requests arriving during an active episode are ignored.
            if (takeoffRequested && !jumpActive) {
                jumpActive = true
                justStarted = true
                preLandingFired = false
                wasAirborne = airborneThisFrame
                takeoffGraceTicksRemaining = if (airborneThisFrame) 0 else JUMP_TAKEOFF_GRACE_TICKS
            }

            if (jumpActive && airborneThisFrame) {
                wasAirborne = true
                takeoffGraceTicksRemaining = 0
            }

            if (jumpActive && !airborneThisFrame && !wasAirborne) {
                if (takeoffGraceTicksRemaining > 0) {
                    takeoffGraceTicksRemaining--
                } else {
                    // Never left the ground within the takeoff grace window, so the jump is dropped.
                    jumpActive = false
                }
            }

            val justLandedThisFrame = jumpActive && wasAirborneBeforeUpdate && !airborneThisFrame
            val groundDistance = input.groundDistance
            // Report the landing early once a descending jump gets close enough to the ground.
            val justLandingApproachingGround = jumpActive &&
                !preLandingFired &&
                wasAirborneBeforeUpdate &&
                airborneThisFrame &&
                fallingThisFrame &&
                !input.stairOrStepContext &&
                groundDistance != null &&
                groundDistance <= preLandingDistance

            val isJumping = jumpActive && (justStarted || airborneThisFrame || justLandedThisFrame || takeoffGraceTicksRemaining > 0)
            // With no vertical movement and no Y sample, being airborne alone counts as falling;
            // once the early landing fires, falling stays off.
            val falling = jumpActive &&
                airborneThisFrame &&
                (fallingThisFrame || !hasMotionSample) &&
                !justLandingApproachingGround &&
                !preLandingFired
            val justLanded = justLandingApproachingGround || (justLandedThisFrame && !preLandingFired)

            if (justLandingApproachingGround) {
                preLandingFired = true
            }
            // Reset both on touchdown and when the grace window dropped the jump.
            if (justLandedThisFrame || !jumpActive) {
                jumpActive = false
                wasAirborne = false
                preLandingFired = false
                takeoffGraceTicksRemaining = 0
            }

            // Stored even when null, so a missing sample also makes the next tick's delta null.
            previousEntityY = input.entityY

            return JumpLayerSnapshot(
                isJumping = isJumping,
                justStarted = justStarted && jumpActive,
                falling = falling,
                justLanded = justLanded
            )
        }

        /**
         * Adds the margin to the larger per-tick drop, then clamps. Example: a 0.40 drop gives
         * 0.48; a 0.10 drop gives 0.18, raised to 0.35; a 0.70 drop gives 0.78, capped at 0.60.
         */
        private fun predictPreLandingDistance(input: JumpLayerInput, sampleDeltaY: Float?): Float {
            val currentFallDistance = sampleDeltaY?.takeIf { it.isFinite() && it < 0f }?.let { -it } ?: 0f
            val projectedFallDistance = input.verticalMovement
                .takeIf { it.isFinite() && it < 0f }
                ?.let { -it }
                ?: 0f
            val projectedSingleFrameDrop = maxOf(currentFallDistance, projectedFallDistance)
            return (projectedSingleFrameDrop + JUMP_PRE_LANDING_MARGIN)
                .coerceIn(JUMP_PRE_LANDING_MIN_DISTANCE, JUMP_PRE_LANDING_MAX_DISTANCE)
        }
    }
}
