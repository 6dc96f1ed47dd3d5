package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.FootHitInfo
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

fun resolveImmediateVanillaStepUpProbeWindow(
    stairsDetected: Boolean,
    wantsMove: Float,
    onGround: Boolean,
    jumping: Boolean,
    edgeDistance: Double,
    heightDelta: Double,
    minMoveIntent: Float,
    minStepRise: Double,
    maxStepHeight: Double
): Boolean {
    if (!stairsDetected) return false
    if (!onGround) return false
    if (jumping) return false
    if (!wantsMove.isFinite() || wantsMove < minMoveIntent) return false
    // Allows a 0.0001 overshoot below zero so that rounding at the very edge does not reject the
    // probe.
    if (!edgeDistance.isFinite() || edgeDistance < -0.0001) return false
    if (!heightDelta.isFinite()) return false
    if (heightDelta < (minStepRise - 0.0001)) return false
    // Rises up to 0.1 above the step height are still accepted.
    return heightDelta <= maxStepHeight + 0.1
}

fun resolveGenericStairTakeoverForwardHeld(
    playerControlled: Boolean,
    playerForwardHeld: Boolean,
    graphMoveIntent: Float,
    threshold: Float
): Boolean {
    // For a player-controlled entity, only the held forward key counts; the graph's move intent is
    // ignored.
    if (playerControlled) {
        return playerForwardHeld
    }
    if (playerForwardHeld) {
        return true
    }
    // Non-finite values count as zero intent and a zero threshold, and a negative threshold is
    // treated as zero.
    val safeMoveIntent = if (graphMoveIntent.isFinite()) graphMoveIntent else 0f
    val safeThreshold = if (threshold.isFinite()) threshold else 0f
    return safeMoveIntent > safeThreshold.coerceAtLeast(0f)
}

private fun Any?.toGraphCommandNumberOrNull(): Number? {
    return when (this) {
        is Number -> this
        is String -> toDoubleOrNull()
        else -> null
    }
}

internal fun Any?.toGraphCommandDoubleOrNull(): Double? {
    return toGraphCommandNumberOrNull()?.toDouble()
}

internal fun Any?.toGraphCommandFloatOrNull(): Float? {
    return toGraphCommandNumberOrNull()?.toFloat()
}

internal fun Any?.toGraphCommandLongOrNull(): Long? {
    return when (this) {
        is Number -> this.toLong()
        is String -> {
            // Tries an exact integer parse first, then parses as a double and truncates toward
            // zero, so "2.9" gives 2.
            toLongOrNull() ?: toDoubleOrNull()?.toLong()
        }
        else -> null
    }
}

fun resolveStairRearFootLockBoneWorldTarget(foot: FootHitInfo?): Vec3? {
    val bone = foot?.originalBoneWorld ?: return null
    return bone.takeIf { isFiniteVec3Payload(it) }
}

// Accepts a Vec3, a list or array of three numbers, or a map with "x"/"y"/"z" entries.
fun readStairPathPointWorld(raw: Map<String, Any?>): Vec3? {
    // Keys are tried in this order, so "point_world" wins over the others when several are
    // present.
    val value = raw["point_world"] ?: raw["pointWorld"] ?: raw["point"]
    val point = when (value) {
        is Vec3 -> value
        is List<*> -> {
            val x = (value.getOrNull(0) as? Number)?.toDouble() ?: return null
            val y = (value.getOrNull(1) as? Number)?.toDouble() ?: return null
            val z = (value.getOrNull(2) as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        is Array<*> -> {
            val x = (value.getOrNull(0) as? Number)?.toDouble() ?: return null
            val y = (value.getOrNull(1) as? Number)?.toDouble() ?: return null
            val z = (value.getOrNull(2) as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        is Map<*, *> -> {
            val x = (value["x"] as? Number)?.toDouble() ?: return null
            val y = (value["y"] as? Number)?.toDouble() ?: return null
            val z = (value["z"] as? Number)?.toDouble() ?: return null
            Vec3(x, y, z)
        }
        else -> null
    }
    // A point with any NaN or infinite part is rejected.
    return point?.takeIf { isFiniteVec3Payload(it) }
}

fun resolveStairRearFootLockTargetFromDescentPath(
    path: List<Map<String, Any?>>,
    footProjectionWorld: Vec3? = null
): Vec3? {
    // Entries that cannot be read are dropped silently, so the later points shift down and index 0
    // and 1 may come from different entries.
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    return resolveStairRearFootLockTargetFromDescentPathPoints(
        points = points,
        footProjectionWorld = footProjectionWorld
    )
}

fun resolveStairRearFootLockTargetFromDescentPathPoints(
    points: List<Vec3>,
    footProjectionWorld: Vec3? = null,
    sameLevelToleranceY: Double = 1.0e-3,
    descentDropEpsilon: Double = 0.05
): Vec3? {
    if (points.size < 3) return null

    val rearEdge = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val edgeTop = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val descentBottom = points.last().takeIf { isFiniteVec3Payload(it) } ?: return null

    // The rear edge and edge top must sit at one height and the last point must fall more than
    // descentDropEpsilon below the edge top; otherwise this is not a descent from a flat landing
    // and no lock target is given.
    val sameLevel = kotlin.math.abs(rearEdge.y - edgeTop.y) <= sameLevelToleranceY.coerceAtLeast(0.0)
    val goesDownAfterEdge = descentBottom.y < (edgeTop.y - descentDropEpsilon)
    if (!sameLevel || !goesDownAfterEdge) return null

    val flatX = edgeTop.x - rearEdge.x
    val flatZ = edgeTop.z - rearEdge.z
    // A flat segment shorter than 1e-4 has no usable direction for projecting the foot, so give
    // up.
    if (sqrt(flatX * flatX + flatZ * flatZ) <= 1.0e-4) return null

    // Project the foot onto the flat rear-edge-to-edge-top segment; if that fails, fall back to
    // the rear edge itself.
    return resolveStairFootProjectionOnPathSegmentWorldTarget(
        footProjectionWorld,
        rearEdge,
        edgeTop,
        rearEdge
    ) ?: rearEdge
}

fun sampleStairPathPointWorld(
    path: List<Map<String, Any?>>,
    progress: Float
): Vec3? {
    if (path.isEmpty()) return null
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first().takeIf { isFiniteVec3Payload(it) }

    val clamped = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
    // Progress spreads evenly over segments, not distance: with 5 points and progress 0.6, span is
    // 2.4, so the result lies 40% of the way from point 2 to point 3.
    val span = clamped * (points.size - 1).toFloat()
    val index = floor(span).toInt().coerceIn(0, points.lastIndex)
    val nextIndex = ceil(span).toInt().coerceIn(0, points.lastIndex)
    val a = points[index]
    val b = points[nextIndex]
    if (index == nextIndex) {
        return a.takeIf { isFiniteVec3Payload(it) }
    }
    // Only the fractional part of span remains, which is the position inside the segment.
    val localProgress = (span - index).coerceIn(0f, 1f).toDouble()
    val sampled = Vec3(
        a.x + (b.x - a.x) * localProgress,
        a.y + (b.y - a.y) * localProgress,
        a.z + (b.z - a.z) * localProgress
    )
    return sampled.takeIf { isFiniteVec3Payload(it) }
}

fun sampleStairDescentSlopePathPointWorld(
    path: List<Map<String, Any?>>,
    slopeProgress: Float
): Vec3? {
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.size < 3) {
        return sampleStairPathPointWorld(path, slopeProgress)
    }
    // The slope runs from the edge top (index 1) to the last point, skipping the rear-edge point,
    // so progress 0 starts at the edge rather than behind it.
    val start = points[1].takeIf { isFiniteVec3Payload(it) } ?: return sampleStairPathPointWorld(path, slopeProgress)
    val end = points.last().takeIf { isFiniteVec3Payload(it) } ?: return sampleStairPathPointWorld(path, slopeProgress)
    val progress = if (slopeProgress.isFinite()) slopeProgress.coerceIn(0f, 1f).toDouble() else 0.0
    val sampled = Vec3(
        start.x + (end.x - start.x) * progress,
        start.y + (end.y - start.y) * progress,
        start.z + (end.z - start.z) * progress
    )
    return sampled.takeIf { isFiniteVec3Payload(it) }
}

fun resolveStairForcedFootLockSides(
    visualFoot: String?,
    rearLockActive: Boolean,
    frontLockActive: Boolean,
    rearLockFoot: String? = null
): StairForcedFootLockSides {
    val visualSide = normalizeStairForcedFootSide(visualFoot)
    // Without an explicit rear foot, the rear side defaults to the leg opposite the visual foot.
    val rearSide = if (rearLockActive) {
        normalizeStairForcedFootSide(rearLockFoot) ?: oppositeStairForcedFootSide(visualSide)
    } else {
        null
    }
    val frontSide = if (frontLockActive) visualSide else null
    return StairForcedFootLockSides(
        rearSide == "left" || frontSide == "left",
        rearSide == "right" || frontSide == "right"
    )
}

fun resolveStairRearFootLockSideForCurrentFront(
    latchedRearFoot: String?,
    currentFrontFoot: String?
): String? {
    val rear = normalizeStairForcedFootSide(latchedRearFoot) ?: return null
    val front = normalizeStairForcedFootSide(currentFrontFoot) ?: return rear
    // A latched rear foot that now matches the front foot is flipped, so both locks never pin the
    // same leg.
    return if (rear == front) oppositeStairForcedFootSide(front) else rear
}

fun resolveStairRearLegRecoverySide(
    frontFoot: String?,
    visualFoot: String?,
    rearLockFoot: String?
): String? {
    return normalizeStairForcedFootSide(frontFoot)?.let(::oppositeStairForcedFootSide)
        ?: normalizeStairForcedFootSide(visualFoot)?.let(::oppositeStairForcedFootSide)
        ?: normalizeStairForcedFootSide(rearLockFoot)
}

fun resolveStairRearFootLockActive(
    takeoverActive: Boolean,
    holdActive: Boolean,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
    takeoverProgress: Float?,
    remainingTakeoverTime: Float?,
    descentFrontLockReady: Boolean,
    descentSlopeActive: Boolean,
    postDescentLockSuppressed: Boolean,
    finishProgress: Float,
    minRemainingTimeSec: Float
): Boolean {
    // Order matters: suppression after a descent overrides even an active hold, and a hold
    // overrides every takeover check below.
    if (postDescentLockSuppressed) return false
    if (holdActive) return true
    // While sliding down the slope, the rear lock is released even though the takeover is still
    // running.
    if (descentSlopeActive && takeoverActive) return false
    // A visible mesh recovery keeps the rear foot pinned until the front lock for the descent is
    // ready, even outside a takeover.
    if (meshRecoveryVisible && !descentFrontLockReady) return true
    if (!takeoverActive || recoveryPausedForInput) return false
    val progress = takeoverProgress
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
    // Non-finite or missing progress skips this check instead of ending the lock.
    if (progress != null && progress >= finishProgress.coerceIn(0f, 1f)) {
        return false
    }
    val remainingTime = remainingTakeoverTime?.takeIf { it.isFinite() }
    // The lock is dropped shortly before the takeover ends; a negative minimum is treated as zero.
    if (remainingTime != null && remainingTime <= minRemainingTimeSec.coerceAtLeast(0f)) {
        return false
    }
    return true
}
