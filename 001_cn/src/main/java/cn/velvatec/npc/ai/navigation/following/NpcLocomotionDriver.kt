/*
 * Keeps per-mob movement intent in a shared UUID-keyed map, created by getOrCreate and dropped by
 * remove. requestPathMove stores the desired velocity (after combat-spacing limits), yaw, gait and
 * speed. releasePath and stop end the move and may open a hold window measured in game ticks.
 * snapshot reports the move as active while wantsMove is set, and as recent while that window
 * lasts. Root-motion facing goes to NpcRotationCenter for BlankNpcEntity and to a local
 * RotationController for any other mob.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import cn.tallenia.spark_core.animation.rotation.RotationController
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

internal class NpcLocomotionDriver private constructor(private val mob: Mob) {
    private var desiredVelocity: Vec3 = Vec3.ZERO
    private var desiredYawDeg: Float? = null
    private var gait = NpcLocomotionGait.WALK
    private var speedMultiplier = 0.0
    private var rootMotionPlanar = false

    private var wantsMove = false
    /**
     * Long.MIN_VALUE means there has been no release since the last path request; releaseAgeTicks
     * then returns null.
     */
    private var releaseStartedAt = Long.MIN_VALUE
    private var releaseHoldTicks = 0L
    private var reason = "idle"
    private val rootMotionFacingController = RotationController().apply {
        setTargetYawRotationSpeed(ROOT_MOTION_FACING_TARGET_SPEED_DEG_PER_SEC)
        setBaseHalfLife(ROOT_MOTION_FACING_BASE_HALF_LIFE_SEC)
        setMaxHalfLife(ROOT_MOTION_FACING_MAX_HALF_LIFE_SEC)
        setMinHalfLife(ROOT_MOTION_FACING_MIN_HALF_LIFE_SEC)
    }
    /**
     * The local controller is seeded from the body yaw on first use, so it does not swing in from
     * its default yaw.
     */
    private var rootMotionFacingInitialized = false
    private var lastLogTick = Long.MIN_VALUE
    private var lastLogReason: String? = null
    fun requestPathMove(request: NpcLocomotionRequest) {
        desiredVelocity = limitCombatApproach(request.desiredVelocity)
        desiredYawDeg = request.desiredYawDeg
        gait = request.gait
        speedMultiplier = request.speedMultiplier
        rootMotionPlanar = request.rootMotionPlanar
        // A move counts only with a yaw and a horizontal speed above the epsilon after spacing
        // limits. If the limiter cuts the velocity to zero, wantsMove is false even though a path
        // is active.
        wantsMove = request.desiredYawDeg != null && desiredVelocity.horizontalLengthSqr() > VELOCITY_EPSILON_SQR
        // A new request cancels any running release window.
        releaseStartedAt = Long.MIN_VALUE
        releaseHoldTicks = NpcLocomotionReleasePolicy.pathReleaseHoldTicks(request.rootMotionPlanar)
        reason = "path_move"
        if (request.rootMotionPlanar) {
            alignRootMotionFacing(request.desiredYawDeg)
        } else {
            clearBlankMovementFacing()
        }
    }

    private fun limitCombatApproach(requestedVelocity: Vec3): Vec3 {
        // The velocity passes through unchanged for a mob that is not a BlankNpcEntity, when there
        // is no spacing target, or when no required distance applies. Only x and z are limited; y
        // is kept.
        val owner = mob as? BlankNpcEntity ?: return requestedVelocity
        val target = CombatSpacingTargetResolver.resolveTarget(owner) ?: return requestedVelocity
        val requiredDistance = CombatSpacingService.evaluate(owner, target).requiredDistance ?: return requestedVelocity
        val limited = CombatSpacingMovementLimiter.limitApproach(
            currentX = owner.x,
            currentZ = owner.z,
            targetX = target.x,
            targetZ = target.z,
            requiredDistance = requiredDistance,
            desiredDx = requestedVelocity.x,
            desiredDz = requestedVelocity.z
        )
        return Vec3(limited.x, requestedVelocity.y, limited.z)
    }

    fun releasePath(reason: String, rootMotionPlanar: Boolean) {
        release(
            reason = reason,
            holdTicks = NpcLocomotionReleasePolicy.pathReleaseHoldTicks(rootMotionPlanar),
            rootMotionPlanar = rootMotionPlanar
        )
    }

    fun stop(reason: String) {
        // This overload keeps the current rootMotionPlanar flag. A zero hold makes recentlyMoving
        // drop on the next snapshot.
        release(reason, holdTicks = 0L, rootMotionPlanar = rootMotionPlanar)
    }

    fun stop(reason: String, rootMotionPlanar: Boolean) {
        release(reason, holdTicks = 0L, rootMotionPlanar = rootMotionPlanar)
    }

    fun snapshot(): NpcLocomotionSnapshot {
        val age = releaseAgeTicks()
        // The age range is inclusive: a release at tick 100 with a hold of 5 reports
        // recentlyMoving through tick 105. This holds only while a yaw and a nonzero velocity are
        // still remembered.
        val inReleaseHold = releaseHoldTicks > 0L && age != null && age in 0..releaseHoldTicks && hasRememberedMove()
        val recentlyMoving = wantsMove || inReleaseHold
        // Because recentlyMoving already includes wantsMove, this amounts to !recentlyMoving.
        // Velocity, yaw and age then fall back to the snapshot defaults.
        if (!recentlyMoving && !wantsMove) {
            return NpcLocomotionSnapshot(
                gait = gait,
                rootMotionPlanar = rootMotionPlanar,
                reason = reason
            )
        }
        return NpcLocomotionSnapshot(
            desiredVelocity = desiredVelocity,
            desiredYawDeg = desiredYawDeg,
            gait = gait,
            wantsMove = wantsMove,
            recentlyMoving = recentlyMoving,
            releaseAgeTicks = age?.coerceAtLeast(0L)?.toInt() ?: 0,
            speedMultiplier = speedMultiplier,
            rootMotionPlanar = rootMotionPlanar,
            reason = reason
        )
    }

    private fun release(reason: String, holdTicks: Long, rootMotionPlanar: Boolean) {
        this.reason = reason
        // A release can set rootMotionPlanar but never clear it; only requestPathMove resets it.
        this.rootMotionPlanar = this.rootMotionPlanar || rootMotionPlanar
        wantsMove = false
        // The game time is stamped even for a zero hold, so the logged age starts at 0.
        releaseStartedAt = mob.level().gameTime
        releaseHoldTicks = holdTicks
        refreshBlankMovementFacingAfterRelease(holdTicks)
        logLifecycle(reason, holdTicks)
    }

    private fun releaseAgeTicks(): Long? {
        if (releaseStartedAt == Long.MIN_VALUE) return null
        return mob.level().gameTime - releaseStartedAt
    }

    private fun hasRememberedMove(): Boolean {
        return desiredYawDeg != null && desiredVelocity.horizontalLengthSqr() > VELOCITY_EPSILON_SQR
    }

    private fun alignRootMotionFacing(desiredYaw: Float?) {
        if (desiredYaw == null) return
        (mob as? BlankNpcEntity)?.let { npc ->
            NpcRotationCenter.submitMovementFacing(npc, desiredYaw)
            return
        }
        if (!rootMotionFacingInitialized) {
            rootMotionFacingController.setImmediate(mob.yBodyRot)
            rootMotionFacingInitialized = true
        }
        // SPRINT gives a factor of 1, and WALK its speed as a fraction of sprint speed. SPRINT
        // also triples the allowed turn speed.
        val speedFactor = gait.normalizedSpeed / NpcLocomotionGait.SPRINT.normalizedSpeed
        val maxSpeedMultiplier = when (gait) {
            NpcLocomotionGait.WALK -> 1.0f
            NpcLocomotionGait.SPRINT -> 3.0f
        }
        rootMotionFacingController.update(
            targetYawDeg = desiredYaw,
            deltaTime = TICK_SECONDS,
            speedFactor = speedFactor,
            maxSpeedMultiplier = maxSpeedMultiplier
        )
        EntityBodyYawWriter.writeBodyAndViewYaw(
            mob,
            "npc_locomotion_driver_root_motion_facing",
            rootMotionFacingController.currentYaw
        )
    }

    private fun refreshBlankMovementFacingAfterRelease(holdTicks: Long) {
        val npc = mob as? BlankNpcEntity ?: return
        val yaw = desiredYawDeg
        // During a root-motion hold, the last yaw is kept for the hold length, clamped into Int
        // range; otherwise facing is cancelled.
        if (rootMotionPlanar && holdTicks > 0L && yaw != null) {
            NpcRotationCenter.submitMovementFacing(
                npc,
                yaw,
                holdTicks.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            )
        } else {
            NpcRotationCenter.cancelMovementFacing(npc)
        }
    }

    private fun clearBlankMovementFacing() {
        val npc = mob as? BlankNpcEntity ?: return
        NpcRotationCenter.cancelMovementFacing(npc)
    }

    private fun logLifecycle(reason: String, holdTicks: Long) {
        // Only root-motion releases are logged, and a repeat of the same reason in the same tick
        // is skipped.
        if (!rootMotionPlanar) return
        val tick = mob.level().gameTime
        if (lastLogTick == tick && lastLogReason == reason) return
        lastLogTick = tick
        lastLogReason = reason
        LOGGER.info(
            "[LocomotionDriver] id={} reason={} tick={} wantsMove={} recentlyMoving={} releaseAge={} holdTicks={} gait={} speedMultiplier={} desiredYaw={} velocity=({}, {}) rootMotionPlanar={}",
            mob.id,
            reason,
            tick,
            wantsMove,
            snapshot().recentlyMoving,
            releaseAgeTicks() ?: -1L,
            holdTicks,
            gait,
            String.format(Locale.ROOT, "%.3f", speedMultiplier),
            desiredYawDeg?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "null",
            String.format(Locale.ROOT, "%.3f", desiredVelocity.x),
            String.format(Locale.ROOT, "%.3f", desiredVelocity.z),
            rootMotionPlanar
        )
    }

    companion object {
        /**
         * This is one game tick at 20 ticks per second, 0.05 s, used as the controller's step.
         */
        private const val TICK_SECONDS = 1.0f / 20.0f
        private const val VELOCITY_EPSILON_SQR = 1.0e-8
        private const val ROOT_MOTION_FACING_TARGET_SPEED_DEG_PER_SEC = 360.0f
        private const val ROOT_MOTION_FACING_BASE_HALF_LIFE_SEC = 0.14f
        private const val ROOT_MOTION_FACING_MAX_HALF_LIFE_SEC = 0.22f
        private const val ROOT_MOTION_FACING_MIN_HALF_LIFE_SEC = 0.04f

        private val LOGGER = LoggerFactory.getLogger(NpcLocomotionDriver::class.java)
        private val instances = ConcurrentHashMap<UUID, NpcLocomotionDriver>()

        fun getOrCreate(mob: Mob): NpcLocomotionDriver {
            // The driver is keyed by UUID and keeps the Mob instance it was first created with.
            return instances.computeIfAbsent(mob.uuid) { NpcLocomotionDriver(mob) }
        }

        fun snapshot(mob: Mob): NpcLocomotionSnapshot {
            // An unknown mob gets a default snapshot, and no driver is created for it.
            return instances[mob.uuid]?.snapshot() ?: NpcLocomotionSnapshot()
        }

        fun remove(mob: Mob) {
            instances.remove(mob.uuid)
            (mob as? BlankNpcEntity)?.let(NpcRotationCenter::cancelMovementFacing)
        }

        /**
         * The vertical part is ignored, so only planar motion counts as movement.
         */
        private fun Vec3.horizontalLengthSqr(): Double = x * x + z * z
    }
}
