/*
 * Turns foot path samples into flattened XZ paths and movement paths, measures them, and maps
 * between a step progress value t and distance travelled along them. It also decides how far a
 * takeover has progressed, whether it is consumed or started too late, and how far it advances
 * each frame. The clipped builder feeds the bootstrap projections, and its observedStepProgressEnd
 * is the divisor the progress normalizers use. Before a path starts, the root-motion lock scores
 * left and right foot landing candidates and picks a scale for the root's approach speed.
 * shouldRefreshPredictIkPreStartRootMotionLock then decides whether a recomputed lock should
 * replace the held one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica
import net.minecraft.world.phys.Vec3
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Shared tolerances: PATH_EPSILON for XZ lengths and near-zero guards, ASCENT_EPSILON for Y
 * differences, PROGRESS_EPSILON for t values, and the PRESTART and CONSUMED values for time and
 * distance guards.
 */
private const val PROJECTED_PATH_EPSILON = 1.0E-6
private const val PROJECTED_ASCENT_EPSILON = 1.0E-4
private const val PROJECTED_PROGRESS_EPSILON = 0.001f
/**
 * A sixtieth of a second; isLateFreshTakeoverStart flags a zero-progress fresh start when the
 * remaining swing is at or below this.
 */
private const val PROJECTED_MIN_FRESH_TAKEOVER_REMAINING_SEC = 1.0 / 60.0
private const val PROJECTED_PRESTART_TIME_EPSILON = 1.0E-4
private const val PROJECTED_CONSUMED_DISTANCE_EPSILON = 1.0E-4
private const val PROJECTED_CONSUMED_TIME_EPSILON = 1.0E-4
/**
 * Arrival error beyond this many seconds is penalised six times more in the pre-start candidate
 * score.
 */
private const val PROJECTED_PRESTART_EVENT_TOLERANCE_SEC = 0.02
private const val PROJECTED_PRESTART_MAX_CYCLE_OFFSET = 3

/**
 * Each point keeps its t and other fields through copy; only Y is replaced. Example: points at XZ
 * (0,0), (0,0.0000005) and (1,0) give two points, because the middle one is within 1e-6 of the
 * first.
 */
fun buildProjectedPlanarPath(
    path: List<FootPathPoint>,
    planarY: Double = 0.0
): List<FootPathPoint> {
    if (path.isEmpty()) return emptyList()
    val projected = ArrayList<FootPathPoint>()
    path.forEach { point ->
        val projectedPoint = point.copy(pointWorld = Vec3(point.pointWorld.x, planarY, point.pointWorld.z))
        if (projected.isEmpty()) {
            projected.add(projectedPoint)
            return@forEach
        }
        // The comparison is against the last kept point, so a run of tiny moves is kept once their
        // combined offset passes the epsilon.
        if (projected.last().pointWorld.let { planarDistance(it, projectedPoint.pointWorld) } <= PROJECTED_PATH_EPSILON) {
            return@forEach
        }
        projected.add(projectedPoint)
    }
    return projected
}

/**
 * Produces two lists from one path: points flattened to startGround.y and deduplicated in XZ, and
 * movementPoints that keep real Y. When endGround is more than 1e-4 above startGround, both lists
 * stop at the first point that rises above the start height.
 */
fun buildClippedProjectedPlanarPath(
    path: List<FootPathPoint>,
    startGround: Vec3,
    endGround: Vec3
): ClippedProjectedPlanarPath {
    if (path.isEmpty()) {
        return ClippedProjectedPlanarPath(
            points = emptyList(),
            movementPoints = emptyList(),
            observedStepProgressEnd = 1.0f
        )
    }
    val projected = ArrayList<FootPathPoint>()
    val movement = ArrayList<FootPathPoint>()
    val planarY = startGround.y
    // Only an upward end triggers clipping; a flat or descending step keeps the whole path.
    val clipsToRise = (endGround.y - startGround.y) > PROJECTED_ASCENT_EPSILON
    fun appendProjected(point: FootPathPoint) {
        val projectedPoint = point.copy(pointWorld = Vec3(point.pointWorld.x, planarY, point.pointWorld.z))
        if (projected.isEmpty()) {
            projected.add(projectedPoint)
            return
        }
        if (projected.last().pointWorld.let { planarDistance(it, projectedPoint.pointWorld) } <= PROJECTED_PATH_EPSILON) {
            return
        }
        projected.add(projectedPoint)
    }
    fun appendMovement(point: FootPathPoint) {
        if (movement.isEmpty()) {
            movement.add(point)
            return
        }
        // A movement point is dropped only when it matches the previous one in both XZ and Y. A
        // vertical-only lift is therefore kept here even though appendProjected drops it.
        val sameXY = planarDistance(movement.last().pointWorld, point.pointWorld) <= PROJECTED_PATH_EPSILON
        val sameY = kotlin.math.abs(movement.last().pointWorld.y - point.pointWorld.y) <= PROJECTED_ASCENT_EPSILON
        if (sameXY && sameY) {
            return
        }
        movement.add(point)
    }

    // Defaults to the last sample's t and is replaced by the t of the rising point when the clip
    // loop breaks.
    var observedStepProgressEnd = path.last().t.coerceIn(0f, 1f)
    appendProjected(path.first())
    appendMovement(path.first())
    if (!clipsToRise) {
        path.drop(1).forEach { point ->
            appendProjected(point)
            appendMovement(point)
        }
        // Takes the t of the last kept projected point, so trailing points removed as XZ
        // duplicates lower the end.
        val finalEnd = projected.lastOrNull()?.t ?: observedStepProgressEnd
        return ClippedProjectedPlanarPath(
            points = projected,
            movementPoints = movement,
            observedStepProgressEnd = finalEnd.coerceIn(0f, 1f)
        )
    }

    // The rising point is appended before the break, so both lists end on the first point above
    // the start height.
    for (index in 1 until path.size) {
        val point = path[index]
        appendProjected(point)
        appendMovement(point)
        if ((point.pointWorld.y - startGround.y) > PROJECTED_ASCENT_EPSILON) {
            observedStepProgressEnd = point.t.coerceIn(0f, 1f)
            break
        }
    }
    // If the rising point was a pure vertical lift, it was dropped from projected. Example: t 0 at
    // x 0, t 0.4 at x 1, t 0.5 at x 1 and y+0.3 gives observed 0.5 but finalEnd 0.4, and minOf
    // yields 0.4.
    val finalEnd = projected.lastOrNull()?.t ?: observedStepProgressEnd
    return ClippedProjectedPlanarPath(
        points = projected,
        movementPoints = movement,
        observedStepProgressEnd = minOf(observedStepProgressEnd, finalEnd).coerceIn(0f, 1f)
    )
}

/**
 * Sums XZ segment lengths only; fewer than two points, or an infinite or NaN total, gives 0.
 */
fun measureProjectedPathLength(path: List<FootPathPoint>): Double {
    if (path.size < 2) return 0.0
    return (1 until path.size).sumOf { index ->
        planarDistance(path[index - 1].pointWorld, path[index].pointWorld)
    }.takeIf { it.isFinite() } ?: 0.0
}

/**
 * With includeVertical each segment uses its 3D length; otherwise it matches
 * measureProjectedPathLength.
 */
fun measureMovementPathLength(
    path: List<FootPathPoint>,
    includeVertical: Boolean = false
): Double {
    if (path.size < 2) return 0.0
    return (1 until path.size).sumOf { index ->
        movementDistance(path[index - 1].pointWorld, path[index].pointWorld, includeVertical)
    }.takeIf { it.isFinite() } ?: 0.0
}

/**
 * Converts a t progress value into planar distance along the path. It finds the segment whose t
 * range contains the progress and interpolates within it. Segments with no XZ length add nothing.
 * Example: two segments of length 2 with t 0→0.5→1 at progress 0.75 give 2 + 2×0.5 = 3.
 */
fun measureMovementPathDistanceAtProgress(
    path: List<FootPathPoint>,
    observedProgress: Float
): Double {
    if (path.size < 2) return 0.0
    val clampedProgress = observedProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    var cumulative = 0.0
    for (index in 1 until path.size) {
        val previous = path[index - 1]
        val current = path[index]
        val segmentLength = planarDistance(previous.pointWorld, current.pointWorld)
        if (!segmentLength.isFinite() || segmentLength <= PROJECTED_PATH_EPSILON) {
            continue
        }
        val startT = previous.t.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        val endT = current.t.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: startT
        // Progress past this segment's end t (beyond the 0.001 slack) counts the whole segment and
        // moves on.
        if (clampedProgress > endT + PROJECTED_PROGRESS_EPSILON) {
            cumulative += segmentLength
            continue
        }
        // A segment whose t does not increase cannot be interpolated, so the distance stops at its
        // start.
        if (endT <= startT + PROJECTED_PROGRESS_EPSILON) {
            return cumulative
        }
        val alpha = ((clampedProgress - startT) / (endT - startT)).coerceIn(0f, 1f)
        return cumulative + (segmentLength * alpha.toDouble())
    }
    // Progress beyond every segment, or a path whose segments all had zero XZ length, returns the
    // accumulated total.
    return cumulative
}

/**
 * Needs at least two points in both lists and a finite root. It projects the root onto the
 * flattened points to get a progress value, then measureMovementPathDistanceAtProgress turns that
 * progress into distance along the movement points.
 */
fun resolvePredictIkFreshTakeoverBootstrapProjection(
    clippedTrack: ClippedProjectedPlanarPath,
    currentRootWorld: Vec3
): PredictIkFreshTakeoverBootstrapProjection? {
    if (clippedTrack.points.size < 2 || clippedTrack.movementPoints.size < 2) return null
    if (!currentRootWorld.x.isFinite() || !currentRootWorld.y.isFinite() || !currentRootWorld.z.isFinite()) {
        return null
    }
    val observedProgress = PredictIkSampleReplica.projectPlanarProgress(
        path = clippedTrack.points,
        currentRootWorld = currentRootWorld
    )
    return PredictIkFreshTakeoverBootstrapProjection(
        observedProgress = observedProgress,
        initialMovementDistance = measureMovementPathDistanceAtProgress(
            path = clippedTrack.movementPoints,
            observedProgress = observedProgress
        )
    )
}

/**
 * For a movement path that ends higher than it starts, estimates the distance already covered. It
 * uses the lift, the prefix up to the first interior point at the final height. Returns null for
 * fewer than three points, no real rise, no such point, or a zero-length lift.
 */
fun resolveAuthoredLiftFreshTakeoverBootstrapDistance(
    movementPoints: List<FootPathPoint>,
    currentRootWorld: Vec3,
    projectedInitialDistance: Double
): Double? {
    if (movementPoints.size < 3) return null
    if (!currentRootWorld.y.isFinite()) return null

    val start = movementPoints.first().pointWorld
    val terminalY = movementPoints.last().pointWorld.y
    val verticalRise = terminalY - start.y
    if (!terminalY.isFinite() || !verticalRise.isFinite() || verticalRise <= PROJECTED_ASCENT_EPSILON) {
        return null
    }

    // Only interior indices are searched, so the lift never ends on the first or last point.
    val liftIndex = (1 until movementPoints.lastIndex).firstOrNull { index ->
        val pointY = movementPoints[index].pointWorld.y
        pointY.isFinite() && pointY >= (terminalY - PROJECTED_ASCENT_EPSILON)
    } ?: return null

    // The root's height above the start, clamped to 0..rise, measures how far the lift has gone.
    val verticalProgress = (currentRootWorld.y - start.y).coerceIn(0.0, verticalRise)
    var liftMovementDistance = 0.0
    var liftPlanarDistance = 0.0
    for (index in 1..liftIndex) {
        val previous = movementPoints[index - 1].pointWorld
        val current = movementPoints[index].pointWorld
        liftMovementDistance += movementDistance(previous, current, true)
        liftPlanarDistance += planarDistance(previous, current)
    }
    if (!liftMovementDistance.isFinite() || liftMovementDistance <= PROJECTED_PATH_EPSILON) {
        return null
    }

    // Mid-lift, the distance is the lift's 3D length scaled by the vertical fraction. Example:
    // rise 1, lift length 1.2, root 0.5 up gives 0.6.
    if (verticalProgress < verticalRise - PROJECTED_ASCENT_EPSILON) {
        return liftMovementDistance * (verticalProgress / verticalRise).coerceIn(0.0, 1.0)
    }

    // Once the lift is done, the planar distance beyond the lift's XZ extent is added. Example:
    // lift 3D 1.2, lift planar 0.5, projected distance 0.8 gives 1.2 + 0.3 = 1.5.
    val planarProgressAfterLift = projectedInitialDistance.takeIf { it.isFinite() }
        ?.minus(liftPlanarDistance)
        ?.coerceAtLeast(0.0)
        ?: 0.0
    return liftMovementDistance + planarProgressAfterLift
}

/**
 * Returns the point at a given planar distance, interpolating X, Y and Z along the segment that
 * contains it. The distance is clamped to the caller's planarTotalLength. If that total exceeds
 * the real length, the loop ends and the last point is returned.
 */
fun sampleProjectedPathAtDistance(
    path: List<FootPathPoint>,
    planarTotalLength: Double,
    distance: Double,
    fallback: Vec3
): Vec3 {
    if (path.isEmpty()) return fallback
    if (path.size == 1 || planarTotalLength <= PROJECTED_PATH_EPSILON) return path.first().pointWorld
    val clampedDistance = distance.coerceIn(0.0, planarTotalLength)
    var traversed = 0.0
    for (index in 1 until path.size) {
        val start = path[index - 1].pointWorld
        val end = path[index].pointWorld
        val segmentLength = planarDistance(start, end)
        if (segmentLength <= PROJECTED_PATH_EPSILON) continue
        val nextTraversed = traversed + segmentLength
        // The epsilon slack lets a distance that lands on a segment end resolve within that
        // segment instead of slipping to the next.
        if (clampedDistance <= nextTraversed + PROJECTED_PATH_EPSILON) {
            val alpha = ((clampedDistance - traversed) / segmentLength).coerceIn(0.0, 1.0)
            return Vec3(
                start.x + ((end.x - start.x) * alpha),
                start.y + ((end.y - start.y) * alpha),
                start.z + ((end.z - start.z) * alpha)
            )
        }
        traversed = nextTraversed
    }
    return path.last().pointWorld
}

/**
 * Rescales progress so observedStepProgressEnd maps to 1. Example: progress 0.3 with end 0.6 gives
 * 0.5. NaN progress becomes 0, NaN end becomes 1, and an end near zero leaves progress unscaled.
 */
fun normalizeObservedProgressForTakeover(
    stepProgress: Float,
    observedStepProgressEnd: Float
): Float {
    val clampedProgress = stepProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val clampedEnd = observedStepProgressEnd.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    if (clampedEnd <= PROJECTED_PATH_EPSILON) return clampedProgress
    return (clampedProgress / clampedEnd).coerceIn(0f, 1f)
}

/**
 * Unlike normalizeObservedProgressForTakeover, progress past the end by more than 0.001 is
 * returned raw instead of saturating. Example: end 0.6 and progress 0.8 gives 0.8, not 1.
 */
private fun resolveFreshObservedProgressForTakeover(
    observedProgress: Float,
    observedStepProgressEnd: Float
): Float {
    val clampedProgress = observedProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val clampedEnd = observedStepProgressEnd.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    if (clampedEnd <= PROJECTED_PATH_EPSILON) return clampedProgress
    return if (clampedProgress <= clampedEnd + PROJECTED_PROGRESS_EPSILON) {
        normalizeObservedProgressForTakeover(
            stepProgress = clampedProgress,
            observedStepProgressEnd = clampedEnd
        )
    } else {
        clampedProgress
    }
}

/**
 * Progress already held by the active source or the sticky publish value wins; null or
 * non-positive values count as 0 and fall through. A fresh start then uses the larger of
 * normalized step progress and, when allowed, normalized swing phase.
 */
fun resolvePredictIkTakeoverBootstrapProgress(
    activeSourceProgress: Float?,
    stickyPublishProgress: Float?,
    stepProgress: Float,
    observedSwingPhase: Float,
    observedStepProgressEnd: Float,
    allowSwingPhaseBootstrap: Boolean
): Float {
    val existingBootstrapProgress = maxOf(
        activeSourceProgress ?: 0f,
        stickyPublishProgress ?: 0f
    ).coerceIn(0f, 1f)
    if (existingBootstrapProgress > 0f) return existingBootstrapProgress

    val normalizedStepProgress = resolveFreshObservedProgressForTakeover(
        observedProgress = stepProgress,
        observedStepProgressEnd = observedStepProgressEnd
    )
    val normalizedSwingPhase = if (allowSwingPhaseBootstrap) {
        resolveFreshObservedProgressForTakeover(
            observedProgress = observedSwingPhase,
            observedStepProgressEnd = observedStepProgressEnd
        )
    } else {
        0f
    }
    return maxOf(normalizedStepProgress, normalizedSwingPhase).coerceIn(0f, 1f)
}

/**
 * Complete at 0.999 or above; NaN counts as 0 and is never complete.
 */
fun isTakeoverProgressEffectivelyComplete(
    normalizedProgress: Float
): Boolean {
    val clampedProgress = normalizedProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    return clampedProgress >= (1f - PROJECTED_PROGRESS_EPSILON)
}

/**
 * The takeover counts as consumed when progress is complete or under 1e-4 of planar distance
 * remains. Consumption is still not rejected while existing state, an active movement window, two
 * or more track points and more than 1e-4 s of published swing all hold.
 */
fun shouldRejectPredictIkTakeoverConsumed(
    normalizedProgress: Float,
    remainingPlanarDistance: Double,
    hasExistingTakeoverState: Boolean,
    movementWindowActive: Boolean,
    publishedRemainingSwingSec: Double,
    trackPointCount: Int
): Boolean {
    val progressConsumed = isTakeoverProgressEffectivelyComplete(normalizedProgress)
    val planarConsumed = remainingPlanarDistance <= PROJECTED_CONSUMED_DISTANCE_EPSILON
    if (!progressConsumed && !planarConsumed) return false
    val graphStillPublishingWindow = hasExistingTakeoverState &&
        movementWindowActive &&
        trackPointCount >= 2 &&
        publishedRemainingSwingSec > PROJECTED_CONSUMED_TIME_EPSILON
    return !graphStillPublishingWindow
}

/**
 * True only for a fresh start (no existing state) with progress at most 0.001 and remaining swing
 * in the range (1e-6, 1/60] s; zero or NaN remaining swing returns false.
 */
fun isLateFreshTakeoverStart(
    normalizedProgress: Float,
    remainingSwingSec: Double,
    hasExistingTakeoverState: Boolean
): Boolean {
    if (hasExistingTakeoverState) return false
    val clampedProgress = normalizedProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val clampedRemaining = remainingSwingSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    if (clampedRemaining <= PROJECTED_PATH_EPSILON) return false
    return clampedProgress <= PROJECTED_PROGRESS_EPSILON &&
        clampedRemaining <= PROJECTED_MIN_FRESH_TAKEOVER_REMAINING_SEC
}

/**
 * Distance to advance this frame, at the average planar speed of the whole swing, capped by what
 * remains. Example: length 1.2 over 0.6 s is 2 per second; dt 0.05 gives 0.1, or 0.05 if only that
 * remains. Any zero or invalid input gives 0.
 */
fun resolvePredictIkTakeoverPathFrameDistance(
    planarTotalLength: Double,
    swingTotalSecAnim: Float,
    remainingPlanarDistance: Double,
    deltaTimeSec: Float
): Double {
    val totalPlanar = planarTotalLength.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val swingTotal = swingTotalSecAnim.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val remainingDistance = remainingPlanarDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val dt = deltaTimeSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    if (totalPlanar <= PROJECTED_PATH_EPSILON || swingTotal <= PROJECTED_PATH_EPSILON || remainingDistance <= PROJECTED_PATH_EPSILON || dt <= 0f) {
        return 0.0
    }
    val planarSpeed = totalPlanar / swingTotal.toDouble()
    return minOf(remainingDistance, planarSpeed * dt.toDouble())
}

/**
 * Before the path starts, picks a root-motion scale so the root reaches the path start when a foot
 * lands. Each foot's next landing time, plus one later cycle when needed, is a candidate, scored
 * by arrival error and scale penalties. Failed guards return scale 1 with a reason string.
 */
fun computePredictIkPreStartRootMotionLock(
    input: PredictIkPreStartRootMotionLockInput
): PredictIkPreStartRootMotionLockResult {
    val distanceToPathStart = input.distanceToPathStart.takeIf { it.isFinite() }?.coerceAtLeast(0.0)
        ?: return PredictIkPreStartRootMotionLockResult(1f, "invalid_path_start_distance")
    if (distanceToPathStart <= PROJECTED_PRESTART_TIME_EPSILON) {
        return PredictIkPreStartRootMotionLockResult(1f, "path_start_reached")
    }

    val minSpeed = input.minSpeed.takeIf { it.isFinite() }?.coerceAtLeast(1.0E-4) ?: 1.0E-4
    // Speed is floored at minSpeed (itself at least 1e-4) so the divisions below stay finite.
    val currentSpeed = input.currentSpeed.takeIf { it.isFinite() }?.coerceAtLeast(minSpeed) ?: minSpeed
    // Arrival time at unscaled speed; it is only reported in the result and takes no part in
    // scoring.
    val desiredArrivalTime = (distanceToPathStart / currentSpeed).takeIf { it.isFinite() }
        ?.coerceAtLeast(PROJECTED_PRESTART_TIME_EPSILON)
        ?: return PredictIkPreStartRootMotionLockResult(1f, "invalid_desired_arrival_time")
    // The bounds work in either order, and the minimum is floored at 1e-4.
    val minScale = min(input.rootMotionScaleMin, input.rootMotionScaleMax).toDouble().coerceAtLeast(1.0E-4)
    val maxScale = max(input.rootMotionScaleMin, input.rootMotionScaleMax).toDouble().coerceAtLeast(minScale)
    val deadzone = input.deadzone.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val preferredFoot = input.preferredFoot?.trim()?.lowercase(Locale.ROOT)?.takeIf { it == "left" || it == "right" }
    val preferredFootSwitchPenaltySec = input.preferredFootSwitchPenaltySec.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    // Clamped to 0..1, so each foot adds at most one later-cycle candidate.
    val maxCycleOffset = input.maxCycleOffset.coerceIn(0, 1)
    val cycleDurationSec = input.cycleDurationSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0

    data class Candidate(
        val foot: String,
        val landingTimeSec: Double,
        val cycleOffset: Int
    )

    data class ScoredCandidate(
        val candidate: Candidate,
        val resolvedScale: Double,
        val desiredArrivalTimeSec: Double,
        val resolvedArrivalTimeSec: Double,
        val requiredSpeed: Double,
        val feasible: Boolean,
        val infeasibleScaleDistance: Double,
        val score: Double
    )

    val candidates = buildList {
        /**
         * A foot with null or non-finite down time adds no candidates.
         */
        listOf("left" to input.leftFootDownTimeSec, "right" to input.rightFootDownTimeSec).forEach { (foot, footDownTime) ->
            val baseLandingTime = footDownTime?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return@forEach
            // A landing at or near zero is not a usable current candidate, but it still counts as
            // too fast, so later cycles are tried for it.
            if (baseLandingTime > PROJECTED_PRESTART_TIME_EPSILON) {
                add(
                    Candidate(
                        foot = foot,
                        landingTimeSec = baseLandingTime,
                        cycleOffset = 0
                    )
                )
            }
            // Later cycles are only considered when the current landing would need more than the maximum scale.
            val currentLandingRequiresTooMuchSpeed = baseLandingTime <= PROJECTED_PRESTART_TIME_EPSILON ||
                distanceToPathStart / baseLandingTime.coerceAtLeast(PROJECTED_PRESTART_TIME_EPSILON) / currentSpeed > maxScale
            // Later cycles also need a positive cycle duration.
            if (!currentLandingRequiresTooMuchSpeed || cycleDurationSec <= PROJECTED_PRESTART_TIME_EPSILON) return@forEach
            for (cycleOffset in 1..maxCycleOffset) {
                add(
                    Candidate(
                        foot = foot,
                        landingTimeSec = baseLandingTime + (cycleDurationSec * cycleOffset),
                        cycleOffset = cycleOffset
                    )
                )
            }
        }
    }
    if (candidates.isEmpty()) {
        return PredictIkPreStartRootMotionLockResult(1f, "no_foot_down_candidates")
    }

    // Example: distance 2, speed 4, landing 0.4 s gives required speed 5 and raw scale 1.25.
    // Within bounds 0.8..1.5 and deadzone 0.05, the scaled arrival is 0.4 s, so error is 0 and the
    // score is 0.0005 plus any foot-switch penalty.
    val scoredCandidates = candidates.map { candidate ->
        val requiredSpeed = distanceToPathStart / candidate.landingTimeSec
        val rawScale = (requiredSpeed / currentSpeed).takeIf { it.isFinite() }?.coerceAtLeast(1.0E-4) ?: 1.0
        val feasible = rawScale in minScale..maxScale
        // The deadzone snaps scales near 1 to exactly 1 before the arrival time is recomputed, so
        // the snapped scale's arrival error is what gets scored.
        val resolvedScale = rawScale.coerceIn(minScale, maxScale)
            .let { scale ->
                if (abs(scale - 1.0) <= deadzone.toDouble()) 1.0 else scale
            }
        val resolvedArrivalTime = distanceToPathStart / (currentSpeed * resolvedScale).coerceAtLeast(1.0E-4)
        val arrivalError = abs(resolvedArrivalTime - candidate.landingTimeSec)
        val infeasiblePenalty = max(0.0, arrivalError - PROJECTED_PRESTART_EVENT_TOLERANCE_SEC)
        // A small bias breaks near-ties in favour of scales closer to 1.
        val scaleBias = abs(resolvedScale - 1.0) * 0.002
        // How far the raw scale lies outside the bounds; zero for feasible candidates.
        val infeasibleScaleDistance = abs(rawScale - rawScale.coerceIn(minScale, maxScale))
        val scoredCandidate = ScoredCandidate(
            candidate = candidate,
            resolvedScale = resolvedScale,
            desiredArrivalTimeSec = desiredArrivalTime,
            resolvedArrivalTimeSec = resolvedArrivalTime,
            requiredSpeed = requiredSpeed,
            feasible = feasible,
            infeasibleScaleDistance = infeasibleScaleDistance,
            score = arrivalError +
                (infeasiblePenalty * 6.0) +
                scaleBias +
                if (preferredFoot != null && candidate.foot != preferredFoot) preferredFootSwitchPenaltySec else 0.0
        )
        scoredCandidate
    }

    // Feasible candidates come first, ranked by score. Infeasible ones are ranked by how little
    // out-of-range scale they need, then by score.
    val chosen = scoredCandidates.minWithOrNull(
        compareBy<ScoredCandidate>(
            { if (it.feasible) 0 else 1 },
            { if (it.feasible) it.score else it.infeasibleScaleDistance },
            { it.score }
        )
    ) ?: return PredictIkPreStartRootMotionLockResult(1f, "no_scored_candidates")

    // Compared again in Float so the deadzone result still reports the chosen candidate's
    // diagnostics.
    val resolvedScale = chosen.resolvedScale.toFloat()
    if (abs(resolvedScale - 1f) <= deadzone) {
        return PredictIkPreStartRootMotionLockResult(
            rootMotionScale = 1f,
            reason = "predict_ik_root_motion_lock_deadzone",
            chosenFoot = chosen.candidate.foot,
            chosenLandingTimeSec = chosen.candidate.landingTimeSec,
            desiredArrivalTimeSec = chosen.desiredArrivalTimeSec,
            resolvedArrivalTimeSec = chosen.resolvedArrivalTimeSec,
            requiredSpeed = chosen.requiredSpeed,
            arrivalErrorSec = chosen.resolvedArrivalTimeSec - chosen.candidate.landingTimeSec,
            cycleOffset = chosen.candidate.cycleOffset
        )
    }
    val reason = when {
        resolvedScale > 1f -> "predict_ik_root_motion_lock_speed_up"
        resolvedScale < 1f -> "predict_ik_root_motion_lock_slow_down"
        else -> "predict_ik_root_motion_lock_hold"
    }
    return PredictIkPreStartRootMotionLockResult(
        rootMotionScale = resolvedScale,
        reason = reason,
        chosenFoot = chosen.candidate.foot,
        chosenLandingTimeSec = chosen.candidate.landingTimeSec,
        desiredArrivalTimeSec = chosen.desiredArrivalTimeSec,
        resolvedArrivalTimeSec = chosen.resolvedArrivalTimeSec,
        requiredSpeed = chosen.requiredSpeed,
        arrivalErrorSec = chosen.resolvedArrivalTimeSec - chosen.candidate.landingTimeSec,
        cycleOffset = chosen.candidate.cycleOffset
    )
}

/**
 * Compares absolute arrival errors. A missing or non-finite refreshed candidate never refreshes,
 * and a missing current one always does. The same foot and landing (within 1e-3 s) refreshes on
 * any gain above 1e-4. Example for a different candidate: current 0.2 vs refreshed 0.17 refreshes
 * because 0.2 ≥ 0.18; current 0.1 vs 0.07 does not.
 */
fun shouldRefreshPredictIkPreStartRootMotionLock(
    currentFoot: String?,
    currentLandingTimeSec: Double?,
    currentArrivalErrorSec: Double?,
    refreshedFoot: String?,
    refreshedLandingTimeSec: Double?,
    refreshedArrivalErrorSec: Double?,
    forceRefreshErrorSec: Double = 0.18,
    minimumImprovementSec: Double = 0.05
): Boolean {
    val currentError = currentArrivalErrorSec
        ?.takeIf { it.isFinite() }
        ?.let(::abs)
        ?: Double.POSITIVE_INFINITY
    val refreshedError = refreshedArrivalErrorSec
        ?.takeIf { it.isFinite() }
        ?.let(::abs)
        ?: Double.POSITIVE_INFINITY
    val currentLanding = currentLandingTimeSec?.takeIf { it.isFinite() }
    val refreshedLanding = refreshedLandingTimeSec?.takeIf { it.isFinite() }

    if (refreshedFoot == null || refreshedLanding == null || !refreshedError.isFinite()) return false
    if (currentFoot == null || currentLanding == null || !currentError.isFinite()) return true

    val candidatesDiffer = kotlin.math.abs(currentLanding - refreshedLanding) > 1.0E-3 || currentFoot != refreshedFoot
    if (!candidatesDiffer) return refreshedError + PROJECTED_PRESTART_TIME_EPSILON < currentError
    if (refreshedError + minimumImprovementSec < currentError) return true
    return currentError >= forceRefreshErrorSec && refreshedError + PROJECTED_PRESTART_TIME_EPSILON < currentError
}

/**
 * Same scale clamp and deadzone as the lock, but against one fixed event time with no candidates
 * or feasibility ranking.
 */
fun computePredictIkPreStartRootMotionScale(
    input: PredictIkPreStartRootMotionScaleInput
): PredictIkPreStartRootMotionScaleResult {
    val distanceToPathStart = input.distanceToPathStart.takeIf { it.isFinite() }?.coerceAtLeast(0.0)
        ?: return PredictIkPreStartRootMotionScaleResult(1f, "invalid_path_start_distance")
    if (distanceToPathStart <= PROJECTED_PRESTART_TIME_EPSILON) {
        return PredictIkPreStartRootMotionScaleResult(1f, "predict_ik_root_motion_lock_path_start_reached")
    }

    val minSpeed = input.minSpeed.takeIf { it.isFinite() }?.coerceAtLeast(1.0E-4) ?: 1.0E-4
    val currentSpeed = input.currentSpeed.takeIf { it.isFinite() }?.coerceAtLeast(minSpeed) ?: minSpeed
    // The event time is floored at 1e-4 s so the required speed stays finite.
    val timeToLockedEvent = input.timeToLockedEventSec.takeIf { it.isFinite() }?.coerceAtLeast(PROJECTED_PRESTART_TIME_EPSILON)
        ?: return PredictIkPreStartRootMotionScaleResult(1f, "invalid_locked_event_time")
    val minScale = min(input.rootMotionScaleMin, input.rootMotionScaleMax).toDouble().coerceAtLeast(1.0E-4)
    val maxScale = max(input.rootMotionScaleMin, input.rootMotionScaleMax).toDouble().coerceAtLeast(minScale)
    val deadzone = input.deadzone.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val requiredSpeed = distanceToPathStart / timeToLockedEvent
    val rawScale = (requiredSpeed / currentSpeed).takeIf { it.isFinite() }?.coerceAtLeast(1.0E-4) ?: 1.0
    val resolvedScale = rawScale.coerceIn(minScale, maxScale).let { scale ->
        if (kotlin.math.abs(scale - 1.0) <= deadzone.toDouble()) 1.0 else scale
    }
    val resolvedArrivalTime = distanceToPathStart / (currentSpeed * resolvedScale).coerceAtLeast(1.0E-4)
    val reason = when {
        kotlin.math.abs(resolvedScale - 1.0) <= deadzone.toDouble() -> "predict_ik_root_motion_lock_deadzone"
        resolvedScale > 1.0 -> "predict_ik_root_motion_lock_speed_up"
        resolvedScale < 1.0 -> "predict_ik_root_motion_lock_slow_down"
        else -> "predict_ik_root_motion_lock_hold"
    }
    return PredictIkPreStartRootMotionScaleResult(
        rootMotionScale = resolvedScale.toFloat(),
        reason = reason,
        desiredArrivalTimeSec = timeToLockedEvent,
        resolvedArrivalTimeSec = resolvedArrivalTime,
        requiredSpeed = requiredSpeed
    )
}

/**
 * Only with a raised target: true when the target distance is within the path start distance. Null
 * or non-finite distances give false.
 */
fun shouldBypassPredictIkReleaseBlock(
    targetDistance: Double?,
    pathStartDistance: Double,
    hasRaisedTarget: Boolean
): Boolean {
    if (!hasRaisedTarget) return false
    val remainingDistance = targetDistance?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    val startDistance = pathStartDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    return remainingDistance <= startDistance + PROJECTED_PATH_EPSILON
}

/**
 * True when the remaining forward distance lies beyond the path start distance; a null or invalid
 * distance never blocks.
 */
fun shouldBlockPredictIkFreshStartByDistance(
    remainingForwardDistance: Double?,
    pathStartDistance: Double
): Boolean {
    val remainingDistance = remainingForwardDistance?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    val startDistance = pathStartDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    return remainingDistance > startDistance + PROJECTED_PATH_EPSILON
}

/**
 * Keeps the prefix of the path whose summed XZ length fits maxPlanarDistance, ending with a point
 * interpolated in position and t inside the cut segment. Example: planar segments 1 and 1 with max
 * 1.5 end at the midpoint of the second segment.
 */
fun clipMovementPathByPlanarDistance(
    path: List<FootPathPoint>,
    maxPlanarDistance: Double
): List<FootPathPoint> {
    if (path.size < 2) return path
    val maxDistance = maxPlanarDistance.takeIf { it.isFinite() && it >= 0.0 } ?: return path

    val clipped = mutableListOf(path.first())
    var traveledPlanar = 0.0
    for (index in 1 until path.size) {
        val previous = path[index - 1]
        val current = path[index]
        val segmentPlanar = planarDistance(previous.pointWorld, current.pointWorld)
        // A non-finite segment is skipped, and the next segment is measured from that skipped
        // point.
        if (!segmentPlanar.isFinite()) continue
        // Vertical-only segments use none of the planar budget and are kept when their 3D length
        // exceeds the epsilon.
        if (segmentPlanar <= PROJECTED_PATH_EPSILON) {
            if (previous.pointWorld.distanceTo(current.pointWorld) > PROJECTED_PATH_EPSILON) {
                clipped.add(current)
            }
            continue
        }
        val nextPlanar = traveledPlanar + segmentPlanar
        if (nextPlanar <= maxDistance + PROJECTED_PATH_EPSILON) {
            clipped.add(current)
            traveledPlanar = nextPlanar
            continue
        }

        val remaining = (maxDistance - traveledPlanar).coerceAtLeast(0.0)
        // When the budget ends almost exactly at the last kept point, no partial point is added.
        if (remaining > PROJECTED_PATH_EPSILON) {
            val alpha = (remaining / segmentPlanar).coerceIn(0.0, 1.0)
            clipped.add(
                current.copy(
                    t = (previous.t + ((current.t - previous.t) * alpha.toFloat())).coerceIn(0f, 1f),
                    pointWorld = Vec3(
                        previous.pointWorld.x + ((current.pointWorld.x - previous.pointWorld.x) * alpha),
                        previous.pointWorld.y + ((current.pointWorld.y - previous.pointWorld.y) * alpha),
                        previous.pointWorld.z + ((current.pointWorld.z - previous.pointWorld.z) * alpha)
                    )
                )
            )
        }
        break
    }
    // A clip that keeps fewer than two points, such as max 0, returns the original path instead.
    return if (clipped.size >= 2) clipped else path
}

/**
 * Distance in the XZ plane; Y is ignored.
 */
private fun planarDistance(start: Vec3, end: Vec3): Double {
    val deltaX = end.x - start.x
    val deltaZ = end.z - start.z
    return sqrt((deltaX * deltaX) + (deltaZ * deltaZ))
}

/**
 * Planar distance, optionally combined with the Y difference into a 3D length.
 */
private fun movementDistance(start: Vec3, end: Vec3, includeVertical: Boolean): Double {
    val planar = planarDistance(start, end)
    if (!includeVertical) return planar
    val deltaY = end.y - start.y
    return sqrt((planar * planar) + (deltaY * deltaY))
}
