/*
 * Moves an entity along a precomputed world-space path as a root-motion source. Each tick it
 * produces a planar XZ delta, sampled from a track indexed by cumulative distance, and a vertical
 * delta solved toward the track's target height. Construction turns the points into that track,
 * picks a starting yaw, and may mark the source finished at once. After that, step delegates to
 * advancePlannedMotion, which chooses one of three paths: normal time-paced advance, a stair
 * release boundary latched by updateGenericStairForwardInput, or a terminal descent settle that
 * waits for the live height to reach the lower target. Elapsed time, traveled distance, predicted
 * Y, speed, yaw and the release target are shared by these paths. The preview methods read this
 * state without changing it, and clone copies all of it.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.RootMotionSweepSolver
import cn.tallenia.spark_core.gas.presets.stairs.StairClimbDetector
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The point list is copied, and initialRemainingSwingSec becomes the time budget in duration. A
 * targetPlanarSpeed of zero or a non-finite value means each tick covers remaining distance
 * divided by remaining time instead of a fixed speed. A finite genericStairDescentPhaseDurationSec
 * above TIME_EPSILON switches descent tracks to the two-phase schedule in
 * resolveScheduledGenericStairDescentDistance.
 */
class PredictIkPathTakeoverSource(
    override val id: Int,
    val effectorId: String,
    val pathVersion: Long,
    trackPointsWorld: List<Vec3>,
    initialRemainingSwingSec: Double,
    val initialPlanarDistance: Double = 0.0,
    targetPlanarSpeed: Double = 0.0,
    initialYawDeg: Float?,
    genericStairDescentPhaseDurationSec: Double? = null,
    override val priority: Int = DEFAULT_PRIORITY
) : RootMotionSource {

    companion object {
        private const val DISTANCE_EPSILON = 1.0e-6
        private const val TIME_EPSILON = 1.0e-6
        private const val TARGET_Y_EPSILON = 1.0e-4
        private const val STAIR_LIFT_PHASE_END_PROGRESS = 0.5f
        /**
         * Negative, so the vertical solve in resolveVerticalDelta treats gravity as pulling
         * downward.
         */
        private const val GRAVITY_BLOCKS_PER_SEC_SQ = -1.6
        private const val MAX_ASCENT_CORRECTION_SPEED_BLOCKS_PER_SEC = 4.0
        private const val MAX_DESCENT_CORRECTION_SPEED_BLOCKS_PER_SEC = 8.0
        private const val CONTACT_PLANAR_EPSILON = 1.0e-4
        private const val CONTACT_RISER_MAX_NORMAL_Y = 0.6
        private const val CONTACT_STEP_MIN_HEIGHT_BLOCKS = 0.05
        private const val CONTACT_STEP_MAX_HEIGHT_BLOCKS = 0.6
        private const val CONTACT_STEP_PROBE_PADDING_BLOCKS = 0.06
        private const val CONTACT_STEP_PROBE_MIN_BLOCKS = 0.08
        private const val CONTACT_STEP_PROBE_MAX_BLOCKS = 0.35
        private const val CONTACT_ASSIST_RESPONSE_TIME_SEC = 0.06
        private const val MAX_CONTACT_ASSIST_ASCENT_SPEED_BLOCKS_PER_SEC = 8.0
        /**
         * When live and predicted Y differ by more than this, resolveCurrentY stops trusting its
         * own prediction.
         */
        private const val VERTICAL_STATE_RESYNC_THRESHOLD_BLOCKS = 0.6
        /**
         * A needed rise larger than this makes resolveVerticalDelta return zero instead of
         * lifting.
         */
        private const val MAX_REASONABLE_ASCENT_DELTA_BLOCKS = 0.75
        private const val GENERIC_STAIR_TAKEOVER_EFFECTOR_ID = "stair"
        private const val GENERIC_STAIR_DESCENT_TAKEOVER_EFFECTOR_ID = "stair_descent"
        private const val GENERIC_STAIR_HOLD_PROGRESS = 0.5f
        private const val GENERIC_STAIR_DESCENT_FINISH_Y_EPSILON = 1.0e-2
        const val DEFAULT_PRIORITY = 100
    }

    /**
     * Total time budget in seconds. syncRemainingSwing only ever lengthens it, and clone copies it
     * explicitly.
     */
    override var duration: Double = 0.0

    /**
     * A track vertex paired with its cumulative path distance from the first vertex. Distances
     * never decrease along the list.
     */
    private data class PlanarTrackPoint(
        val position: Vec3,
        val distance: Double
    )

    /**
     * Landmarks of a descent track: a level upper run from upperStart to upperEdge, then a slope
     * down to lowerTarget. Distances are cumulative track distances, and totalDropY is positive.
     */
    private data class GenericStairDescentGeometry(
        val upperStart: Vec3,
        val upperEdge: Vec3,
        val lowerTarget: Vec3,
        val upperDistance: Double,
        val totalDistance: Double,
        val totalDropY: Double
    )

    override val mode = AccumulateMode.OVERRIDE
    override val status = RootMotionStatus()
    override val settings = RootMotionSettings()
    val suppressesVanillaStepUp: Boolean = true
    val overridesVerticalMotion: Boolean = true

    /**
     * Copied so that later edits to the caller's list cannot change the track or what clone and
     * trackPointsCopy return.
     */
    private val sourceTrackPoints = trackPointsWorld.map { Vec3(it.x, it.y, it.z) }
    /**
     * True when at least one consecutive pair is more than DISTANCE_EPSILON apart in XZ. It is
     * exposed as usesCustomRootMotionSweep.
     */
    private val hasPlanarMovement = sourceTrackPoints.zipWithNext().any { (start, end) ->
        val distance = planarDistance(start, end)
        distance.isFinite() && distance > DISTANCE_EPSILON
    }
    /**
     * Must be initialised before track, because buildTrack reads it to decide whether segment
     * lengths include the vertical component.
     */
    private val usesAuthoredVerticalGeometry: Boolean = when {
        effectorId.equals("stair", ignoreCase = true) -> hasAuthoredStairAscentVerticalLead(sourceTrackPoints)
        effectorId.equals("stair_descent", ignoreCase = true) -> hasAuthoredStairDescentGeometry(sourceTrackPoints)
        else -> false
    }
    /**
     * Built once from the copied points. The constant DISTANCE_EPSILON and the flag above are
     * already set when this runs.
     */
    private val track: List<PlanarTrackPoint> = buildTrack(sourceTrackPoints)

    /**
     * Grows by dt on normal ticks, but is rewritten from distance progress on release ticks and
     * settles.
     */
    private var elapsedSec = 0.0
    private var traveledDistance = 0.0
    private var currentYawDegValue: Float? = null
    private var currentSpeed = 0.0
    /**
     * Y the source believes the entity reached after its last frame. resolveCurrentY prefers it
     * over small live drifts.
     */
    private var predictedCurrentY: Double? = null
    /**
     * Set only while the descent settle holds the planar position at the track end; other paths
     * clear it.
     */
    private var planarClampAfterLiftActive = false
    /**
     * Latched release boundary in [0, 1] for the "stair" effector. While it is non-null,
     * advancePlannedMotion routes every tick to advanceTowardReleaseBoundary.
     */
    private var genericStairReleaseTargetProgress: Float? = null
    /**
     * Negative speeds clamp to 0 and NaN or infinite become 0. Either way resolveFrameDistance
     * falls back to time pacing.
     */
    private val targetPlanarSpeed: Double = if (targetPlanarSpeed.isFinite()) targetPlanarSpeed.coerceAtLeast(0.0) else 0.0
    /**
     * A non-finite, zero or near-zero phase duration is stored as null, which disables the
     * scheduled descent.
     */
    private val genericStairDescentPhaseDurationSec: Double? =
        genericStairDescentPhaseDurationSec?.takeIf { it.isFinite() && it > TIME_EPSILON }

    /**
     * Length of the whole track. It counts the vertical component only when
     * usesAuthoredVerticalGeometry is set. It is 0 for an empty track.
     */
    val totalPlanarDistance: Double
        get() = track.lastOrNull()?.distance ?: 0.0

    /**
     * Clamped so that callers never see a value outside the track, even if traveledDistance was
     * set out of range.
     */
    val traveledPlanarDistance: Double
        get() = traveledDistance.coerceIn(0.0, totalPlanarDistance)

    val remainingPlanarDistance: Double
        get() = (totalPlanarDistance - traveledPlanarDistance).coerceAtLeast(0.0)

    val remainingTimeSec: Double
        get() = (duration - elapsedSec).coerceAtLeast(0.0)

    /**
     * Time-based progress. A zero, tiny or non-finite duration counts as complete (1), so a source
     * with no time reads as done.
     */
    val progress: Float
        get() {
            val denominator = duration
            // Guards the division below. For example, duration 0.5 and elapsed 0.2 give 0.4.
            if (!denominator.isFinite() || denominator <= TIME_EPSILON) {
                return 1.0f
            }
            return (elapsedSec / denominator).toFloat().coerceIn(0.0f, 1.0f)
        }

    /**
     * Distance-based progress. It is the value release logic compares against the 0.5 hold point.
     */
    val planarProgress: Float
        get() {
            val totalDistance = totalPlanarDistance
            // For a track with no length, distance progress is meaningless, so time progress is
            // used instead.
            if (!totalDistance.isFinite() || totalDistance <= TIME_EPSILON) {
                return progress
            }
            return (traveledPlanarDistance / totalDistance).toFloat().coerceIn(0.0f, 1.0f)
        }

    val currentPlanarSpeed: Double
        get() = currentSpeed.coerceAtLeast(0.0)

    val currentYawDeg: Float?
        get() = currentYawDegValue

    val planarClampAfterLift: Boolean
        get() = planarClampAfterLiftActive

    /**
     * Only upward remaining height counts. A descending track reports 0 here.
     */
    val remainingVerticalDistance: Double
        get() {
            if (track.isEmpty()) {
                return 0.0
            }
            val targetY = track.last().position.y
            val currentTrackY = sampleVerticalTargetY(traveledPlanarDistance)
            if (!targetY.isFinite() || !currentTrackY.isFinite()) {
                return 0.0
            }
            // For example, final Y 65 and a sampled Y of 64.6 at the current distance give 0.4. A
            // target below the current sample gives 0.
            return (targetY - currentTrackY).coerceAtLeast(0.0)
        }

    val usesCustomRootMotionSweep: Boolean
        get() = hasPlanarMovement

    /**
     * Runs after every property initialiser above, so track and totalPlanarDistance are ready
     * here.
     */
    init {
        duration = initialRemainingSwingSec.coerceAtLeast(0.0)
        // Clamped to the track, so an initial distance beyond the end starts the source at the
        // final point.
        traveledDistance = initialPlanarDistance.coerceIn(0.0, totalPlanarDistance)
        currentYawDegValue = initialYawDeg?.takeIf { it.isFinite() }
        // Track direction at the start distance overrides the supplied yaw. The supplied yaw
        // survives only when the track cannot give a direction.
        val initialYaw = resolveYawForDistance(traveledDistance)
        if (initialYaw != null) {
            currentYawDegValue = initialYaw
        }
        // A descent track is kept alive with no time left, so the terminal settle can still run
        // until the live drop completes.
        if (remainingTimeSec <= TIME_EPSILON && genericStairDescentGeometry() == null) {
            status.finished = true
        }
    }

    /**
     * The constructor rebuilds the track from the copied points. The block below then overwrites
     * every piece of progress state, so the copy continues from the same tick instead of
     * restarting.
     */
    override fun clone(): RootMotionSource {
        return PredictIkPathTakeoverSource(
            id = id,
            effectorId = effectorId,
            pathVersion = pathVersion,
            trackPointsWorld = sourceTrackPoints,
            initialRemainingSwingSec = duration,
            initialPlanarDistance = initialPlanarDistance,
            targetPlanarSpeed = targetPlanarSpeed,
            initialYawDeg = currentYawDegValue,
            genericStairDescentPhaseDurationSec = genericStairDescentPhaseDurationSec,
            priority = priority
        ).also {
            it.duration = duration
            it.elapsedSec = elapsedSec
            it.traveledDistance = traveledDistance
            it.currentSpeed = currentSpeed
            it.predictedCurrentY = predictedCurrentY
            it.planarClampAfterLiftActive = planarClampAfterLiftActive
            it.genericStairReleaseTargetProgress = genericStairReleaseTargetProgress
            it.status.finished = status.finished
            it.status.markedForRemoval = status.markedForRemoval
        }
    }

    /**
     * simulationTime is not used; only tickTime drives the advance.
     */
    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        return advancePlannedMotion(tickTime, context)
    }

    override fun isFinished(): Boolean = status.finished || status.markedForRemoval

    /**
     * Returns fresh Vec3 instances, so callers cannot alias the internal list.
     */
    fun trackPointsCopy(): List<Vec3> = sourceTrackPoints.map { Vec3(it.x, it.y, it.z) }

    fun trackPointCount(): Int = track.size

    /**
     * Returns 0 for an empty track, which is indistinguishable from a real Y of 0.
     */
    fun trackStartY(): Double = track.firstOrNull()?.position?.y ?: 0.0

    fun sampleTrackYAtDistance(distance: Double): Double = sampleVerticalTargetY(distance)

    fun currentTrackY(): Double = sampleTrackYAtDistance(traveledPlanarDistance)

    /**
     * Describes where a descent track stands: "descent_press" along the level upper run, then
     * "descent_slope". It returns null when the track does not qualify as descent geometry.
     * Passing currentPosWorld lets live position hold back slope progress and the reported drop.
     */
    fun genericStairDescentPhase(
        currentPosWorld: Vec3? = null,
        planarDistanceOverride: Double? = null
    ): GenericStairDescentTakeoverPhase? {
        val geometry = genericStairDescentGeometry() ?: return null
        // Floored so that slope progress never divides by zero. The geometry check already
        // requires a positive slope length.
        val slopeDistance = (geometry.totalDistance - geometry.upperDistance).coerceAtLeast(DISTANCE_EPSILON)
        // A finite override replaces the stored distance and is clamped to the track; otherwise
        // the current traveled distance is used.
        val absoluteTraveledDistance = planarDistanceOverride
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0, geometry.totalDistance)
            ?: traveledPlanarDistance
        // Without a schedule, phases are measured from where this source started, so a source
        // created mid-path begins in press again. With a schedule, absolute distance is used.
        val traveledDistance = if (genericStairDescentPhaseDurationSec != null) {
            absoluteTraveledDistance
        } else {
            (absoluteTraveledDistance - initialPlanarDistance).coerceAtLeast(0.0)
        }
        val inPress = traveledDistance <= geometry.upperDistance + DISTANCE_EPSILON
        // For example, upper run 0.5 and traveled 0.2 give press progress 0.4.
        val pressProgress = (traveledDistance / geometry.upperDistance)
            .coerceIn(0.0, 1.0)
            .toFloat()
        // For example, upper run 0.5, total 1.5 and traveled 1.0 give (1.0 - 0.5) / 1.0 = 0.5.
        val plannedSlopeProgress = ((traveledDistance - geometry.upperDistance) / slopeDistance)
            .coerceIn(0.0, 1.0)
        val slopeProgress = resolveDescentSlopeProgressFromProjection(
            currentPosWorld = currentPosWorld,
            upperEdge = geometry.upperEdge,
            lowerTarget = geometry.lowerTarget,
            fallbackProgress = plannedSlopeProgress
        )
        // Drop the plan expects at this slope progress. For example, a 1.0 drop at 0.5 progress is
        // 0.5.
        val plannedDropY = geometry.totalDropY * slopeProgress
        // Measured from the upper start height and clamped to the total drop. It is null when no
        // finite live Y was given.
        val liveDropY = currentPosWorld
            ?.y
            ?.takeIf { it.isFinite() }
            ?.let { currentY -> (geometry.upperStart.y - currentY).coerceIn(0.0, geometry.totalDropY) }
        val sampledDropY = if (inPress) {
            0.0
        } else {
            // The smaller of planned and live drop wins. For example, a planned 0.5 with a live
            // 0.3 reports 0.3, so the reported drop never runs ahead of the entity.
            min(plannedDropY, liveDropY ?: plannedDropY)
                .coerceIn(0.0, geometry.totalDropY)
        }
        return GenericStairDescentTakeoverPhase(
            phase = if (inPress) "descent_press" else "descent_slope",
            phaseProgress = if (inPress) pressProgress else 1.0f,
            slopeProgress = if (inPress) 0.0f else slopeProgress.toFloat(),
            upperSegmentDistance = geometry.upperDistance,
            slopeSegmentDistance = slopeDistance,
            totalDropY = geometry.totalDropY,
            sampledDropY = sampledDropY
        )
    }

    /**
     * Predicts the distance the next advancePlannedMotion call would reach for this tick, without
     * changing any state. It does not account for a latched release boundary.
     */
    fun previewNextPlanarDistance(tickTime: Double): Double {
        if (status.finished || track.isEmpty()) {
            return traveledPlanarDistance
        }
        // A negative tick becomes 0, and NaN or infinity also become 0, so no motion is previewed.
        val dt = tickTime.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        if (dt <= TIME_EPSILON) {
            return traveledPlanarDistance
        }
        val totalRemainingTime = remainingTimeSec
        // With the time budget spent, the next tick would snap to the end of the track, so the
        // full length is returned.
        if (totalRemainingTime <= TIME_EPSILON) {
            return totalPlanarDistance
        }
        val remainingDistance = remainingPlanarDistance
        val frameDistance = resolveFrameDistance(
            remainingDistance = remainingDistance,
            tickTime = dt,
            remainingTime = totalRemainingTime
        )
        // A scheduled descent ignores the computed frame distance and uses the time-based schedule
        // position instead.
        val scheduledEndDistance = resolveScheduledGenericStairDescentDistance(elapsedSec + dt)
        return scheduledEndDistance
            ?.coerceIn(0.0, totalPlanarDistance)
            ?: (traveledDistance + frameDistance).coerceIn(0.0, totalPlanarDistance)
    }

    fun previewNextTrackY(tickTime: Double): Double {
        val targetDistance = previewNextPlanarDistance(tickTime)
        return sampleVerticalTargetY(targetDistance)
    }

    fun previewNextTrackPosition(tickTime: Double): Vec3 {
        val targetDistance = previewNextPlanarDistance(tickTime)
        return samplePosition(targetDistance)
    }

    /**
     * Extends the time budget so that at least remainingSwingSec remains from now; it never
     * shortens it. For example, duration 1.0 with elapsed 0.4 and a sync of 1.0 gives max(1.0,
     * 1.4) = 1.4.
     */
    fun syncRemainingSwing(remainingSwingSec: Double, yawDeg: Float?) {
        val syncedProgress = progress
        duration = max(duration, elapsedSec + remainingSwingSec.coerceAtLeast(0.0))
        // While a release boundary is active, elapsed is rescaled to keep the same time progress.
        // In the example above, 0.4 of 1.4 moves elapsed to 0.56.
        if (genericStairReleaseTargetProgress != null) {
            elapsedSec = duration * syncedProgress.toDouble().coerceIn(0.0, 1.0)
        }
        if (yawDeg != null && yawDeg.isFinite()) {
            currentYawDegValue = yawDeg
        }
        // Same finishing rule as init: an exhausted budget ends the source unless it has descent
        // geometry.
        if (remainingTimeSec <= TIME_EPSILON && genericStairDescentGeometry() == null) {
            status.finished = true
        }
    }

    /**
     * Latches the release boundary the first time forward input is absent on a "stair" ascent.
     * Holding forward again, reaching the end, or having descent geometry clears it. The latched
     * value is not recomputed while forward stays released.
     */
    fun updateGenericStairForwardInput(forwardHeld: Boolean) {
        if (!effectorId.equals(GENERIC_STAIR_TAKEOVER_EFFECTOR_ID, ignoreCase = true)) {
            return
        }
        // Descent tracks never use release boundaries.
        if (genericStairDescentPhase() != null) {
            genericStairReleaseTargetProgress = null
            return
        }
        if (forwardHeld) {
            genericStairReleaseTargetProgress = null
            return
        }
        // Effectively finished, so no boundary is needed.
        if (planarProgress >= 0.999999f) {
            genericStairReleaseTargetProgress = null
            return
        }
        if (genericStairReleaseTargetProgress == null) {
            // Below halfway the latched target becomes 0 (stand); at or past halfway it becomes
            // 0.5 (hold).
            genericStairReleaseTargetProgress = resolvePredictIkStairReleaseBoundaryProgress(planarProgress)
        }
    }

    /**
     * Always null for effectors other than "stair", even if a value was latched.
     */
    fun genericStairReleaseTargetProgress(): Float? {
        if (!effectorId.equals(GENERIC_STAIR_TAKEOVER_EFFECTOR_ID, ignoreCase = true)) {
            return null
        }
        return genericStairReleaseTargetProgress
    }

    /**
     * A boundary at progress 0 means releasing back to the start, called stand here.
     */
    fun isGenericStairReleasedToStand(): Boolean {
        val targetProgress = genericStairReleaseTargetProgress() ?: return false
        return targetProgress <= 1.0e-6f
    }

    fun isGenericStairReleasedToHold(
        holdProgress: Float = GENERIC_STAIR_HOLD_PROGRESS,
    ): Boolean {
        val targetProgress = genericStairReleaseTargetProgress() ?: return false
        // Matches when the latched target equals the hold progress within 1e-6, for example 0.5.
        return abs(targetProgress - holdProgress) <= 1.0e-6f
    }

    fun isGenericStairReleaseBoundaryActive(): Boolean {
        return effectorId.equals(GENERIC_STAIR_TAKEOVER_EFFECTOR_ID, ignoreCase = true) &&
            genericStairReleaseTargetProgress != null
    }

    /**
     * Finishes the source in place once it has reached or passed the hold distance, so it never
     * moves back to the hold point. It returns false while the entity is still short of the hold
     * distance, and the caller then keeps advancing toward it.
     */
    fun settleGenericStairHoldReleaseWithoutBacktrack(
        holdProgress: Float = GENERIC_STAIR_HOLD_PROGRESS,
    ): Boolean {
        if (!isGenericStairReleasedToHold(holdProgress)) {
            return false
        }
        // An invalid hold argument falls back to the default 0.5 instead of failing.
        val clampedHoldProgress = holdProgress
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: GENERIC_STAIR_HOLD_PROGRESS
        val holdDistance = totalPlanarDistance * clampedHoldProgress.toDouble()
        // For example, a total of 2.0 and hold 0.5 give a hold distance of 1.0. A traveled
        // distance of 0.8 returns false and the entity keeps walking; 1.2 settles at 1.2.
        if (traveledPlanarDistance + DISTANCE_EPSILON < holdDistance) {
            return false
        }
        traveledDistance = traveledPlanarDistance.coerceIn(0.0, totalPlanarDistance)
        // Elapsed is set so that time progress reads exactly the hold fraction, even though the
        // distance may lie beyond it.
        elapsedSec = duration * clampedHoldProgress.toDouble()
        currentSpeed = 0.0
        planarClampAfterLiftActive = false
        status.finished = true
        return true
    }

    /**
     * Finishes immediately wherever the entity is, instead of walking it back to distance 0.
     * Non-finite state is sanitised to 0 on the way.
     */
    fun settleGenericStairStandReleaseWithoutBacktrack(): Boolean {
        if (!isGenericStairReleasedToStand()) {
            return false
        }
        traveledDistance = traveledDistance.takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalPlanarDistance)
            ?: 0.0
        elapsedSec = elapsedSec.takeIf { it.isFinite() }
            ?.coerceIn(0.0, duration.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0)
            ?: 0.0
        currentSpeed = 0.0
        planarClampAfterLiftActive = false
        status.finished = true
        return true
    }

    /**
     * One tick of motion toward the latched release distance. It may move backward when the target
     * lies behind the current distance. Progress is kept consistent by deriving elapsed from
     * distance, and the source finishes on arrival.
     */
    private fun advanceTowardReleaseBoundary(
        targetProgress: Float,
        startDistance: Double,
        start: Vec3,
        currentY: Double,
        tickTime: Double,
        context: RootMotionContext?,
    ): RootMotionFrame {
        // An invalid target becomes 0, which is treated like a release to stand.
        val clampedTargetProgress = targetProgress
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.0f
        val targetDistance = totalPlanarDistance * clampedTargetProgress.toDouble()
        // Stand and hold releases try to settle first. When one succeeds, the entity stays where
        // it is and only the Y prediction is refreshed.
        if (isGenericStairReleasedToStand() && settleGenericStairStandReleaseWithoutBacktrack()) {
            predictedCurrentY = currentY
            return RootMotionFrame.ZERO
        }
        if (isGenericStairReleasedToHold() && settleGenericStairHoldReleaseWithoutBacktrack()) {
            predictedCurrentY = currentY
            return RootMotionFrame.ZERO
        }
        // The sign gives the direction. It is negative when the entity is past the boundary, which
        // happens for a stand target of 0 once settling has been declined.
        val remainingToBoundary = targetDistance - startDistance
        // Already at the boundary, or no time passing: snap to the boundary and finish without
        // producing movement.
        if (abs(remainingToBoundary) <= DISTANCE_EPSILON || tickTime <= TIME_EPSILON) {
            traveledDistance = targetDistance.coerceIn(0.0, totalPlanarDistance)
            elapsedSec = duration * clampedTargetProgress.toDouble()
            currentSpeed = 0.0
            planarClampAfterLiftActive = false
            status.finished = true
            return RootMotionFrame.ZERO
        }
        // Uses the absolute gap. The remaining time is raised to at least one tick, so time pacing
        // never divides by a near-zero budget.
        val frameDistance = resolveFrameDistance(
            remainingDistance = abs(remainingToBoundary),
            tickTime = tickTime,
            remainingTime = maxOf(remainingTimeSec, tickTime)
        )
        val signedFrameDistance = if (remainingToBoundary > 0.0) frameDistance else -frameDistance
        // Clamped between start and target, so one tick can never overshoot the boundary in either
        // direction.
        val endDistance = (startDistance + signedFrameDistance).coerceIn(
            min(startDistance, targetDistance),
            max(startDistance, targetDistance)
        )
        val target = samplePosition(endDistance)
        val deltaXZ = Vec3(target.x - start.x, 0.0, target.z - start.z)
        val verticalTargetY = sampleVerticalTargetY(endDistance)
        val ballisticDeltaY = resolveVerticalDelta(
            currentY = currentY,
            targetY = verticalTargetY,
            tickTime = tickTime,
            remainingTime = tickTime
        )
        // Step-up probing only makes sense when moving forward along the path, so backward ticks
        // get no contact target.
        val stepTargetY = if (signedFrameDistance > 0.0) {
            resolveContactAwareStepTargetY(
                context = context,
                planarDelta = deltaXZ,
                currentY = currentY,
                fallbackTargetY = verticalTargetY
            )
        } else {
            null
        }
        val deltaY = resolvePredictIkContactAwareVerticalDelta(
            baseDeltaY = ballisticDeltaY,
            currentY = currentY,
            targetY = verticalTargetY,
            contactTargetY = stepTargetY,
            tickTime = tickTime,
            remainingTime = tickTime
        )
        traveledDistance = endDistance
        // Elapsed follows distance progress, so time progress and planar progress stay equal
        // during release. A zero-length track uses the target fraction directly.
        elapsedSec = duration * if (totalPlanarDistance <= DISTANCE_EPSILON) {
            clampedTargetProgress.toDouble()
        } else {
            (endDistance / totalPlanarDistance).coerceIn(0.0, 1.0)
        }
        predictedCurrentY = currentY + deltaY
        // When no time passes, the speed field falls back to the configured target speed instead
        // of dividing by zero.
        currentSpeed = if (tickTime > TIME_EPSILON) {
            abs(signedFrameDistance) / tickTime
        } else {
            targetPlanarSpeed
        }
        resolveYawForDistance(traveledDistance)?.let { currentYawDegValue = it }
        planarClampAfterLiftActive = false
        // Finishes only once the boundary is actually reached; otherwise the next tick keeps
        // approaching it.
        if (abs(targetDistance - endDistance) <= DISTANCE_EPSILON) {
            status.finished = true
        }
        return RootMotionFrame(
            deltaPosWorld = Vec3(deltaXZ.x, deltaY, deltaXZ.z),
            deltaYaw = 0.0
        )
    }

    /**
     * Per-tick driver. The order is fixed: a finished or empty source yields zero; an exhausted
     * budget either settles a descent or snaps to the end; a latched release boundary takes over;
     * otherwise the source advances by frame distance or schedule. currentPosWorldOverride takes
     * precedence over the context position.
     */
    internal fun advancePlannedMotion(
        tickTime: Double,
        context: RootMotionContext? = null,
        currentPosWorldOverride: Vec3? = null,
    ): RootMotionFrame {
        // Also zeroes the speed, so readers of currentPlanarSpeed see a stop once the source ends.
        if (status.finished || track.isEmpty()) {
            status.finished = true
            currentSpeed = 0.0
            return RootMotionFrame.ZERO
        }

        // Invalid tick values become 0. A zero dt still runs the logic but produces no vertical
        // motion.
        val dt = tickTime.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val totalRemainingTime = remainingTimeSec
        val remainingDistance = remainingPlanarDistance
        val startDistance = traveledDistance
        val start = samplePosition(startDistance)
        // Without a context or override, the sampled track start is treated as the live position.
        val liveCurrentPos = currentPosWorldOverride ?: context?.currentPosWorld ?: start
        // Chooses between predicted and live Y, so small collision jitter does not disturb the
        // vertical solve.
        val currentY = resolveCurrentY(liveCurrentPos.y)
        // The descent settle gets the first chance. Only when it declines does the source jump to
        // the track end and finish.
        if (totalRemainingTime <= TIME_EPSILON) {
            val settledTerminalFrame = settleGenericStairDescentUntilLiveDropComplete(liveCurrentPos, dt)
            if (settledTerminalFrame != null) {
                return settledTerminalFrame
            }
            traveledDistance = totalPlanarDistance
            status.finished = true
            currentSpeed = 0.0
            return RootMotionFrame.ZERO
        }
        // Read once, so the routing decision for this tick cannot change mid-call.
        val targetReleaseProgress = genericStairReleaseTargetProgress
        if (targetReleaseProgress != null) {
            return advanceTowardReleaseBoundary(
                targetProgress = targetReleaseProgress,
                startDistance = startDistance,
                start = start,
                currentY = currentY,
                tickTime = dt,
                context = context
            )
        }
        // The clamp flag belongs only to the descent settle, so normal advance clears it.
        planarClampAfterLiftActive = false

        val maxAllowedDistance = totalPlanarDistance
        val scheduledEndDistance = resolveScheduledGenericStairDescentDistance(elapsedSec + dt)
        // The schedule gives an absolute distance. The difference from the start is floored at 0,
        // so the schedule never moves the entity backward.
        val frameDistance = scheduledEndDistance
            ?.let { (it - startDistance).coerceAtLeast(0.0) }
            ?: resolveFrameDistance(
                remainingDistance = remainingDistance,
                tickTime = dt,
                remainingTime = totalRemainingTime
            )
        // For example, with a fixed target speed of 2.0 and dt 0.05, the frame distance is 0.1. A
        // start of 1.45 on a 1.5 track is limited by the remaining distance, so it ends at 1.5.
        val endDistance = scheduledEndDistance
            ?.coerceIn(startDistance, maxAllowedDistance)
            ?: (startDistance + frameDistance).coerceIn(0.0, maxAllowedDistance)
        val target = samplePosition(endDistance)
        val deltaXZ = Vec3(target.x - start.x, 0.0, target.z - start.z)
        val verticalTargetY = sampleVerticalTargetY(endDistance)
        // The remaining time equals dt, so the solve aims to reach the sampled target height
        // within this tick, subject to speed caps.
        val ballisticDeltaY = resolveVerticalDelta(
            currentY = currentY,
            targetY = verticalTargetY,
            tickTime = dt,
            remainingTime = dt
        )
        // Can return a higher floor when the planar move hits a low step. The helper below then
        // raises the lift to meet it.
        val stepTargetY = resolveContactAwareStepTargetY(
            context = context,
            planarDelta = deltaXZ,
            currentY = currentY,
            fallbackTargetY = verticalTargetY
        )
        val deltaY = resolvePredictIkContactAwareVerticalDelta(
            baseDeltaY = ballisticDeltaY,
            currentY = currentY,
            targetY = verticalTargetY,
            contactTargetY = stepTargetY,
            tickTime = dt,
            remainingTime = dt
        )
        traveledDistance = endDistance
        // Unlike the release path, elapsed advances by wall time here, so time and distance
        // progress can diverge.
        elapsedSec += dt
        // Stored so that the next tick's resolveCurrentY can use it if live Y stays within the
        // resync threshold.
        predictedCurrentY = currentY + deltaY
        currentSpeed = if (dt > TIME_EPSILON) {
            (endDistance - startDistance).coerceAtLeast(0.0) / dt
        } else {
            targetPlanarSpeed
        }
        resolveYawForDistance(traveledDistance)?.let { currentYawDegValue = it }

        // When the budget runs out on this tick, a descent whose live Y is still above the lower
        // target stays active for the terminal settle.
        if (remainingTimeSec <= TIME_EPSILON) {
            status.finished = !isGenericStairDescentLiveDropPending(liveCurrentPos)
        }

        return RootMotionFrame(
            deltaPosWorld = Vec3(deltaXZ.x, deltaY, deltaXZ.z),
            deltaYaw = 0.0
        )
    }

    /**
     * Once time is exhausted, this pins a descent track's planar state at its end and emits
     * downward-only frames until live Y is within 0.01 of the lower target. It returns null for
     * tracks without descent geometry or without a finite live Y, and the caller then finishes
     * normally.
     */
    private fun settleGenericStairDescentUntilLiveDropComplete(
        liveCurrentPos: Vec3,
        tickTime: Double,
    ): RootMotionFrame? {
        val geometry = genericStairDescentGeometry() ?: return null
        val currentY = liveCurrentPos.y.takeIf { it.isFinite() } ?: return null
        traveledDistance = totalPlanarDistance
        elapsedSec = duration
        currentSpeed = 0.0
        // Tells readers that planar movement is locked while the vertical drop completes.
        planarClampAfterLiftActive = true
        if (!isGenericStairDescentLiveDropPending(liveCurrentPos)) {
            predictedCurrentY = currentY
            status.finished = true
            return RootMotionFrame.ZERO
        }
        // The vertical target is the final point directly, not the distance-sampled Y.
        val targetY = geometry.lowerTarget.y
        val ballisticDeltaY = resolveVerticalDelta(
            currentY = currentY,
            targetY = targetY,
            tickTime = tickTime,
            remainingTime = tickTime
        )
        val deltaY = ballisticDeltaY
        predictedCurrentY = currentY + deltaY
        // Re-cleared each tick, so the source keeps running until the live drop check passes.
        status.finished = false
        return RootMotionFrame(
            deltaPosWorld = Vec3(0.0, deltaY, 0.0),
            deltaYaw = 0.0
        )
    }

    // Keeps the internally predicted Y unless the live Y drifts past the resync threshold.
    private fun resolveCurrentY(liveCurrentY: Double): Double {
        // With no finite live Y, the last finite prediction is used, or 0 if there is none.
        if (!liveCurrentY.isFinite()) {
            return predictedCurrentY?.takeIf { it.isFinite() } ?: 0.0
        }
        val predictedY = predictedCurrentY?.takeIf { it.isFinite() } ?: return liveCurrentY
        // For example, with predicted 64.2, a live 64.5 differs by 0.3 and 64.2 is kept; a live
        // 65.0 differs by 0.8 and resyncs to 65.0.
        return if (abs(liveCurrentY - predictedY) > VERTICAL_STATE_RESYNC_THRESHOLD_BLOCKS) {
            liveCurrentY
        } else {
            predictedY
        }
    }

    /**
     * Linear interpolation of the full 3D position at a cumulative distance. Distances outside the
     * track clamp to its ends, and an empty track returns the origin.
     */
    private fun samplePosition(distance: Double): Vec3 {
        if (track.isEmpty()) return Vec3.ZERO
        if (track.size == 1) return track.first().position

        val clampedDistance = distance.coerceIn(0.0, totalPlanarDistance)
        // Snaps to the exact final vertex near the end, so rounding cannot leave a residual
        // offset.
        if (abs(clampedDistance - totalPlanarDistance) <= DISTANCE_EPSILON) {
            return track.last().position
        }

        // Finds the first segment whose end distance covers the query. A linear scan is used, so
        // the cost grows with the point count.
        for (index in 1 until track.size) {
            val start = track[index - 1]
            val end = track[index]
            if (clampedDistance <= end.distance + DISTANCE_EPSILON) {
                // A segment with no length, such as a pure vertical step in planar mode, jumps
                // straight to its end point.
                if (abs(end.distance - start.distance) <= DISTANCE_EPSILON) {
                    return end.position
                }
                // For example, a segment from distance 1.0 to 2.0 queried at 1.25 gives alpha 0.25
                // of the way between its vertices.
                val alpha = ((clampedDistance - start.distance) / (end.distance - start.distance).coerceAtLeast(DISTANCE_EPSILON))
                    .coerceIn(0.0, 1.0)
                return Vec3(
                    start.position.x + (end.position.x - start.position.x) * alpha,
                    start.position.y + (end.position.y - start.position.y) * alpha,
                    start.position.z + (end.position.z - start.position.z) * alpha
                )
            }
        }
        return track.last().position
    }

    /**
     * Target height at a distance. Authored, level or descending tracks follow the interpolated
     * track Y. Other ascending tracks use a lift profile that reaches the final height by half
     * progress, instead of rising linearly.
     */
    private fun sampleVerticalTargetY(distance: Double): Double {
        if (track.isEmpty()) {
            return 0.0
        }
        val startY = track.first().position.y
        val targetY = track.last().position.y
        if (!startY.isFinite() || !targetY.isFinite()) {
            return samplePosition(distance).y
        }
        if (usesAuthoredVerticalGeometry) {
            return samplePosition(distance).y
        }

        // No meaningful rise between start and end, so the track's own Y is used.
        if (targetY <= startY + TARGET_Y_EPSILON) {
            return samplePosition(distance).y
        }

        val clampedDistance = distance.coerceIn(0.0, totalPlanarDistance)
        val progress = if (totalPlanarDistance <= DISTANCE_EPSILON) {
            1.0f
        } else {
            (clampedDistance / totalPlanarDistance).toFloat().coerceIn(0.0f, 1.0f)
        }
        // For example, start 64, target 65 and progress 0.25 give lift alpha 0.5, smoothstep 0.5
        // and Y 64.5. Any progress of 0.5 or more gives 65.
        return resolvePredictIkTakeoverLiftProfileY(
            startY = startY,
            targetY = targetY,
            normalizedProgress = progress
        )
    }

    /**
     * Yaw in degrees of the first segment with planar extent that covers the distance. Segments
     * that only move vertically are skipped, so their yaw comes from the next segment. A track of
     * one point keeps the current yaw.
     */
    private fun resolveYawForDistance(distance: Double): Float? {
        if (track.size < 2) {
            return currentYawDegValue
        }
        val clampedDistance = distance.coerceIn(0.0, totalPlanarDistance)
        for (index in 1 until track.size) {
            val start = track[index - 1]
            val end = track[index]
            if (clampedDistance > end.distance + DISTANCE_EPSILON) {
                continue
            }
            val deltaX = end.position.x - start.position.x
            val deltaZ = end.position.z - start.position.z
            // Skips segments with no XZ movement, whose heading is undefined.
            if (deltaX * deltaX + deltaZ * deltaZ <= 1.0e-12) {
                continue
            }
            // Moving toward +Z gives 0 degrees and moving toward +X gives -90.
            return Math.toDegrees(kotlin.math.atan2(-deltaX, deltaZ)).toFloat()
        }
        // Reached only when every covering segment was vertical-only. It falls back to the heading
        // of the last segment.
        val fallbackDeltaX = track[track.size - 2].position
        val fallbackDeltaVec = track.last().position
        val deltaX = fallbackDeltaVec.x - fallbackDeltaX.x
        val deltaZ = fallbackDeltaVec.z - fallbackDeltaX.z
        if (abs(deltaX) <= DISTANCE_EPSILON && abs(deltaZ) <= DISTANCE_EPSILON) {
            return currentYawDegValue
        }
        return Math.toDegrees(kotlin.math.atan2(-deltaX, deltaZ)).toFloat()
    }

    /**
     * Planar distance for one tick: the fixed target speed times dt, or remaining distance over
     * remaining time times dt. The result is capped at the remaining distance. For example, 1.2
     * remaining over 0.6 seconds with dt 0.05 gives 0.1.
     */
    private fun resolveFrameDistance(
        remainingDistance: Double,
        tickTime: Double,
        remainingTime: Double
    ): Double {
        // Floors dt and the time budget, so the paced speed never divides by zero.
        val dt = tickTime.coerceAtLeast(TIME_EPSILON)
        val remainingTimeValue = max(remainingTime, dt)
        val targetFrameSpeed = if (targetPlanarSpeed > DISTANCE_EPSILON) {
            targetPlanarSpeed
        } else {
            remainingDistance / remainingTimeValue
        }
        // Overflow or NaN collapses to no movement instead of propagating.
        return (targetFrameSpeed * dt)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, remainingDistance)
            ?: 0.0
    }

    /**
     * Distance along a descent track under a two-phase schedule: the upper run takes one phase
     * duration and the slope takes another. The schedule is offset by the time the initial
     * distance would already have consumed. It returns null when no schedule or descent geometry
     * applies.
     */
    private fun resolveScheduledGenericStairDescentDistance(elapsedTimeSec: Double): Double? {
        val phaseDuration = genericStairDescentPhaseDurationSec ?: return null
        val geometry = genericStairDescentGeometry() ?: return null
        if (!elapsedTimeSec.isFinite()) {
            return null
        }
        val normalizedElapsed = elapsedTimeSec.coerceAtLeast(0.0)
        // Both segments must have length, otherwise the schedule gives up and normal pacing is
        // used.
        val upperDistance = geometry.upperDistance.takeIf { it.isFinite() && it > DISTANCE_EPSILON } ?: return null
        val slopeDistance = (geometry.totalDistance - geometry.upperDistance)
            .takeIf { it.isFinite() && it > DISTANCE_EPSILON } ?: return null
        val initialScheduledElapsed = resolveScheduledGenericStairDescentElapsedForDistance(
            distance = initialPlanarDistance,
            upperDistance = upperDistance,
            slopeDistance = slopeDistance,
            phaseDuration = phaseDuration
        )
        // For example, upper 0.5, slope 1.0, phase 0.3 and initial distance 0.25 give an initial
        // scheduled time of 0.15. At elapsed 0.3 this is 0.45, which is in the slope phase at
        // progress 0.5, so the distance is 1.0.
        val scheduledElapsed = initialScheduledElapsed + normalizedElapsed
        return if (scheduledElapsed <= phaseDuration + DISTANCE_EPSILON) {
            val progress = (scheduledElapsed / phaseDuration).coerceIn(0.0, 1.0)
            upperDistance * progress
        } else {
            // Past both phases, progress clamps to 1, so the result holds at the track end.
            val progress = ((scheduledElapsed - phaseDuration) / phaseDuration).coerceIn(0.0, 1.0)
            upperDistance + slopeDistance * progress
        }.coerceIn(0.0, geometry.totalDistance)
    }

    /**
     * Inverse of the schedule: maps a distance back to the schedule time at which it would be
     * reached. For example, half the upper run maps to half a phase, and the end of the slope maps
     * to two phases.
     */
    private fun resolveScheduledGenericStairDescentElapsedForDistance(
        distance: Double,
        upperDistance: Double,
        slopeDistance: Double,
        phaseDuration: Double
    ): Double {
        val normalizedUpperDistance = upperDistance.coerceAtLeast(DISTANCE_EPSILON)
        val normalizedSlopeDistance = slopeDistance.coerceAtLeast(DISTANCE_EPSILON)
        val normalizedDistance = if (distance.isFinite()) {
            distance.coerceIn(0.0, normalizedUpperDistance + normalizedSlopeDistance)
        } else {
            0.0
        }
        return if (normalizedDistance <= normalizedUpperDistance) {
            phaseDuration * (normalizedDistance / normalizedUpperDistance).coerceIn(0.0, 1.0)
        } else {
            phaseDuration + phaseDuration * ((normalizedDistance - normalizedUpperDistance) / normalizedSlopeDistance).coerceIn(0.0, 1.0)
        }
    }

    /**
     * Vertical move for one tick toward targetY. It solves the launch velocity that reaches the
     * target under GRAVITY_BLOCKS_PER_SEC_SQ within solveTime, caps it at 4 blocks/s up or 8
     * blocks/s down, and never overshoots the target.
     */
    private fun resolveVerticalDelta(
        currentY: Double,
        targetY: Double,
        tickTime: Double,
        remainingTime: Double
    ): Double {
        if (!currentY.isFinite() || !targetY.isFinite()) {
            return 0.0
        }
        // A zero tick gives no vertical motion.
        if (tickTime <= TIME_EPSILON) {
            return 0.0
        }
        val remainingDelta = targetY - currentY
        // Close enough to the target; no correction is made.
        if (abs(remainingDelta) <= TARGET_Y_EPSILON) {
            return 0.0
        }
        if (remainingDelta > MAX_REASONABLE_ASCENT_DELTA_BLOCKS) {
            return 0.0
        }
        val dt = tickTime.coerceAtLeast(TIME_EPSILON)
        val solveTime = max(remainingTime, dt)
        // Initial velocity that reaches the target under gravity within solveTime.
        val desiredVelocity = (remainingDelta - 0.5 * GRAVITY_BLOCKS_PER_SEC_SQ * solveTime * solveTime) / solveTime
        // For example, a rise of 0.5 with dt 0.05 solves to (0.5 + 0.002) / 0.05 = 10.04. This
        // caps at 4.0, giving 0.2 this tick. A drop of 0.5 solves to -9.96, which caps at -8.0 and
        // gives -0.4.
        val clampedVelocity = if (remainingDelta > 0.0) {
            desiredVelocity.coerceIn(0.0, MAX_ASCENT_CORRECTION_SPEED_BLOCKS_PER_SEC)
        } else {
            desiredVelocity.coerceIn(-MAX_DESCENT_CORRECTION_SPEED_BLOCKS_PER_SEC, 0.0)
        }
        val deltaY = clampedVelocity * dt
        // Clamped so a tick never passes the target, and the sign always matches the direction of
        // the remaining delta.
        return if (remainingDelta > 0.0) {
            deltaY.coerceAtLeast(0.0).coerceAtMost(remainingDelta)
        } else {
            deltaY.coerceAtMost(0.0).coerceAtLeast(remainingDelta)
        }
    }

    /**
     * Height of a step the planar move would run into, as a floor to lift to. It works only for
     * living entities whose sweep hits a steep, riser-like face and where the stair detector finds
     * a step between 0.05 and 0.6 blocks. It returns null when nothing applies or the step is not
     * above current Y.
     */
    private fun resolveContactAwareStepTargetY(
        context: RootMotionContext?,
        planarDelta: Vec3,
        currentY: Double,
        fallbackTargetY: Double,
    ): Double? {
        val entity = context?.entity as? LivingEntity ?: return null
        val planarMagnitude = Vec3(planarDelta.x, 0.0, planarDelta.z).length()
        if (!planarMagnitude.isFinite() || planarMagnitude <= CONTACT_PLANAR_EPSILON) {
            return null
        }
        // Sweeps the entity along the planar delta to find the first collision, if any.
        val contact = RootMotionSweepSolver.clampDeltaToFirstHit(entity, planarDelta)
        val hitFraction = contact.hitFraction ?: return null
        val hitNormal = contact.hitNormal ?: return null
        val normalPlanarLengthSq = hitNormal.x * hitNormal.x + hitNormal.z * hitNormal.z
        // Rejects hits at the very start and hits with no horizontal normal. It also rejects
        // surfaces whose normal Y is 0.6 or more, which are too flat to be a step face.
        if (hitFraction <= 0.0 || normalPlanarLengthSq <= 1.0e-8 || hitNormal.y >= CONTACT_RISER_MAX_NORMAL_Y) {
            return null
        }
        // The probe reaches slightly past this tick's move and stays within 0.08 to 0.35 blocks.
        // For example, a 0.1 move gives a probe of 0.16.
        val forwardProbe = (planarMagnitude + CONTACT_STEP_PROBE_PADDING_BLOCKS)
            .coerceIn(CONTACT_STEP_PROBE_MIN_BLOCKS, CONTACT_STEP_PROBE_MAX_BLOCKS)
        val stepUp = StairClimbDetector.detect(
            entity = entity,
            level = entity.level(),
            moveDirWorld = planarDelta,
            forwardProbe = forwardProbe,
            minStepHeight = CONTACT_STEP_MIN_HEIGHT_BLOCKS,
            maxStepHeight = CONTACT_STEP_MAX_HEIGHT_BLOCKS,
            requireGrounded = false
        ) ?: return null
        // The step delta is measured from the bottom of the entity's bounding box.
        val surfaceTarget = entity.boundingBox.minY + stepUp.stepDeltaY
        if (!surfaceTarget.isFinite()) {
            return null
        }
        // Never lifts above the track's own target height for this distance.
        val cappedTarget = min(surfaceTarget, fallbackTargetY)
        return cappedTarget.takeIf { it > currentY + TARGET_Y_EPSILON }
    }

    /**
     * Builds the cumulative-distance track. Segment length is planar, or 3D when authored vertical
     * geometry is used. Points that neither move nor change height are dropped, and each length is
     * measured from the last kept point rather than the previous input point.
     */
    private fun buildTrack(points: List<Vec3>): List<PlanarTrackPoint> {
        if (points.isEmpty()) {
            return emptyList()
        }
        val result = ArrayList<PlanarTrackPoint>(points.size)
        result += PlanarTrackPoint(points.first(), 0.0)
        var cumulativeDistance = 0.0
        for (index in 1 until points.size) {
            val previous = result.last().position
            val current = points[index]
            val dx = current.x - previous.x
            val dz = current.z - previous.z
            val planarStep = kotlin.math.sqrt(dx * dx + dz * dz)
            val verticalDistance = abs(current.y - previous.y)
            // In planar mode a pure vertical rise adds no distance, so it becomes a zero-length
            // segment that samplePosition jumps across.
            val segmentDistance = if (usesAuthoredVerticalGeometry) {
                kotlin.math.sqrt(planarStep * planarStep + verticalDistance * verticalDistance)
            } else {
                planarStep
            }
            // Non-finite lengths are also dropped, so a bad point cannot corrupt the cumulative
            // distances of later points.
            if (!segmentDistance.isFinite() ||
                (segmentDistance <= DISTANCE_EPSILON && verticalDistance <= TARGET_Y_EPSILON)
            ) {
                continue
            }
            cumulativeDistance += segmentDistance
            result += PlanarTrackPoint(current, cumulativeDistance)
        }
        return result
    }

    private fun planarDistance(start: Vec3, end: Vec3): Double {
        val dx = end.x - start.x
        val dz = end.z - start.z
        return kotlin.math.sqrt(dx * dx + dz * dz)
    }

    /**
     * Recognises a descent track among "stair" effector tracks. It needs at least 3 points, with
     * the first two level within 1e-4, a final point lower than the first, and a slope beyond the
     * upper run. It is recomputed from immutable data on every call.
     */
    private fun genericStairDescentGeometry(): GenericStairDescentGeometry? {
        if (!effectorId.equals(GENERIC_STAIR_TAKEOVER_EFFECTOR_ID, ignoreCase = true)) {
            return null
        }
        // Both lists are checked, because buildTrack may drop points and leave the track too
        // short.
        if (sourceTrackPoints.size < 3 || track.size < 3) {
            return null
        }
        // Landmarks come from the raw input points, not the filtered track.
        val upperStart = sourceTrackPoints[0]
        val upperEdge = sourceTrackPoints[1]
        val lowerTarget = sourceTrackPoints.last()
        if (!upperStart.y.isFinite() || !upperEdge.y.isFinite() || !lowerTarget.y.isFinite()) {
            return null
        }
        if (abs(upperStart.y - upperEdge.y) > TARGET_Y_EPSILON) {
            return null
        }
        val totalDropY = upperStart.y - lowerTarget.y
        if (!totalDropY.isFinite() || totalDropY <= TARGET_Y_EPSILON) {
            return null
        }
        val upperDistance = planarDistance(upperStart, upperEdge)
            .takeIf { it.isFinite() && it > DISTANCE_EPSILON }
            ?: return null
        // Requires the track to extend past the upper edge, so the slope has positive length.
        val totalDistance = totalPlanarDistance
            .takeIf { it.isFinite() && it > upperDistance + DISTANCE_EPSILON }
            ?: return null
        return GenericStairDescentGeometry(
            upperStart = upperStart,
            upperEdge = upperEdge,
            lowerTarget = lowerTarget,
            upperDistance = upperDistance,
            totalDistance = totalDistance,
            totalDropY = totalDropY
        )
    }

    private fun isGenericStairDescentLiveDropPending(liveCurrentPos: Vec3): Boolean {
        val geometry = genericStairDescentGeometry() ?: return false
        val currentY = liveCurrentPos.y.takeIf { it.isFinite() } ?: return false
        // The drop counts as complete within 0.01 blocks above the lower target. Below the target
        // also counts as complete.
        return currentY > geometry.lowerTarget.y + GENERIC_STAIR_DESCENT_FINISH_Y_EPSILON
    }

    /**
     * Slope progress from projecting the live XZ position onto the line from upper edge to lower
     * target. It takes the smaller of that and the planned progress, so live position can hold
     * progress back but never push it ahead.
     */
    private fun resolveDescentSlopeProgressFromProjection(
        currentPosWorld: Vec3?,
        upperEdge: Vec3,
        lowerTarget: Vec3,
        fallbackProgress: Double
    ): Double {
        val normalizedFallbackProgress = fallbackProgress
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, 1.0)
            ?: 0.0
        // Without a usable live position or slope direction, the planned progress is returned
        // unchanged.
        val currentPos = currentPosWorld ?: return normalizedFallbackProgress
        if (!currentPos.x.isFinite() || !currentPos.z.isFinite()) {
            return normalizedFallbackProgress
        }
        val slopeDx = lowerTarget.x - upperEdge.x
        val slopeDz = lowerTarget.z - upperEdge.z
        val slopeLengthSq = slopeDx * slopeDx + slopeDz * slopeDz
        if (!slopeLengthSq.isFinite() || slopeLengthSq <= 1.0e-12) {
            return normalizedFallbackProgress
        }
        val currentDx = currentPos.x - upperEdge.x
        val currentDz = currentPos.z - upperEdge.z
        // For example, a slope of (0, 2) in XZ with the entity 0.5 along it projects to 0.25. A
        // planned 0.4 is then reduced to 0.25.
        val projectedProgress = ((currentDx * slopeDx + currentDz * slopeDz) / slopeLengthSq)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, 1.0)
            ?: return normalizedFallbackProgress
        return min(projectedProgress, normalizedFallbackProgress)
    }

    /**
     * Any track ending lower than it starts counts, so sampling uses the raw track heights.
     */
    private fun hasAuthoredStairDescentGeometry(points: List<Vec3>): Boolean {
        if (points.size < 2) {
            return false
        }
        val start = points.first()
        val terminal = points.last()
        return terminal.y.isFinite() && terminal.y < start.y - TARGET_Y_EPSILON
    }

    /**
     * True when some segment rises with no planar movement, meaning the path contains an explicit
     * vertical lift.
     */
    private fun hasAuthoredStairAscentVerticalLead(points: List<Vec3>): Boolean {
        if (points.size < 2) {
            return false
        }
        return points.zipWithNext().any { (start, end) ->
            planarDistance(start, end) <= DISTANCE_EPSILON &&
                end.y.isFinite() &&
                start.y.isFinite() &&
                end.y > start.y + TARGET_Y_EPSILON
        }
    }
}

/**
 * PredictIK 起跳接管阶段的基础垂直抬升规划。
 *
 * 说明：
 * - 下降时保持线性；
 * - 上升时前 [liftPhaseEndProgress] 用 smoothstep 过渡，后段维持目标高度。
 */
public fun resolvePredictIkTakeoverLiftProfileY(
    startY: Double,
    targetY: Double,
    normalizedProgress: Float,
    liftPhaseEndProgress: Float = 0.5f
): Double {
    // Bad inputs fall back to the target height, so callers jump straight to it.
    if (!startY.isFinite() || !targetY.isFinite()) return targetY
    val safeProgress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val safeLiftEnd = if (liftPhaseEndProgress.isFinite()) {
        // The lower bound keeps the division by safeLiftEnd below away from zero.
        liftPhaseEndProgress.coerceIn(0.0001f, 1f)
    } else {
        0.5f
    }

    // For example, descending from 64 to 63 at progress 0.3 gives 63.7.
    if (targetY <= startY) {
        return startY + (targetY - startY) * safeProgress.toDouble()
    }

    if (safeProgress >= safeLiftEnd) {
        return targetY
    }

    val liftAlpha = (safeProgress / safeLiftEnd).coerceIn(0f, 1f)
    // Smoothstep: 3a² - 2a³. Its slope is zero at both ends, so the lift starts and ends gently.
    // For example, a = 0.5 gives 0.5.
    val eased = liftAlpha * liftAlpha * (3f - 2f * liftAlpha)
    return startY + (targetY - startY) * eased.toDouble()
}

/**
 * 上下台阶时的释放边界进度。
 *
 * - 进度未到 [ascentHoldProgress] 时返回 0；
 * - 否则返回 [ascentHoldProgress]。
 */
public fun resolvePredictIkStairReleaseBoundaryProgress(
    normalizedProgress: Float,
    ascentHoldProgress: Float = 0.5f
): Float {
    val safeProgress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    // An invalid hold value falls back to 0.5.
    val safeHold = if (ascentHoldProgress.isFinite()) {
        ascentHoldProgress.coerceIn(0f, 1f)
    } else {
        0.5f
    }
    // For example, with the default hold, progress 0.3 gives 0 and progress 0.7 gives 0.5.
    return if (safeProgress < safeHold) 0f else safeHold
}

/**
 * 起跳阶段的“接触目标感知”垂直接管。
 *
 * 当给出有效的接触目标高度时，将“脚底接触目标”作为接管终点，
 * 在基础位移之外按限速补足剩余抬升量。
 */
public fun resolvePredictIkContactAwareVerticalDelta(
    baseDeltaY: Double,
    currentY: Double,
    targetY: Double,
    contactTargetY: Double?,
    tickTime: Double,
    remainingTime: Double
): Double {
    val base = if (baseDeltaY.isFinite()) baseDeltaY else 0.0
    if (!currentY.isFinite() || !targetY.isFinite()) return base

    // With no finite contact target, the base delta passes through unchanged.
    val safeContactTargetY = contactTargetY?.takeIf { it.isFinite() } ?: return base
    if (tickTime <= 1e-6) return base

    // The contact target is capped at the track target, so the assist never lifts past the planned
    // height.
    val effectiveContactTargetY = minOf(safeContactTargetY, targetY)
    val remainingLift = (effectiveContactTargetY - currentY).coerceAtLeast(0.0)
    if (remainingLift <= 1e-4) return base

    val safeTick = tickTime.coerceAtLeast(1e-6)
    // Aims to close the gap within at most 0.06 seconds, but never less than one tick.
    val convergenceTime = min(0.06, max(remainingTime, safeTick)).coerceAtLeast(safeTick)
    val maxAssistSpeedBlocksPerSec = 8.0
    // For example, a lift of 0.3 over 0.06 seconds wants 5 blocks/s, which is under the 8 cap.
    // With a tick of 0.05 this gives 0.25, within the 0.3 remaining.
    val desiredVelocityPerSec = (remainingLift / convergenceTime).coerceIn(0.0, maxAssistSpeedBlocksPerSec)
    val assistDeltaY = (desiredVelocityPerSec * safeTick).coerceIn(0.0, remainingLift)

    // The larger move wins, so the assist can only add lift and never cancels a bigger base rise.
    return max(base, assistDeltaY)
}
