package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.play.root.GenericStairDescentTakeoverPhase
import net.minecraft.world.phys.Vec3

/**
 * Sources are tried in a fixed order: cached, then projected, then fallback. The first finite
 * vector wins, and null means none of the three is usable.
 */
fun resolveStairFrontFootRecoveryLockTarget(
    effectorState: Map<String, Any?>?,
    cachedWorldTarget: Vec3?,
    projectedWorldTarget: Vec3?,
    projectedSource: String = "foot_projection_top",
    fallbackWorldTarget: Vec3?,
    fallbackSource: String = "front_edge_fallback"
): StairFrontFootRecoveryLockTarget? {
    cachedWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, "cached") }
    projectedWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, projectedSource) }
    fallbackWorldTarget
        ?.takeIf(::isFiniteVec3Payload)
        ?.let { return StairFrontFootRecoveryLockTarget(it, fallbackSource) }
    return null
}

fun resolveGenericStairTakeoverMeshCompTargetOffset(
    pathStartY: Double,
    pathSampleY: Double,
    capsuleY: Double?,
    maxOffsetY: Double,
    pathEndY: Double? = null,
    planarProgress: Float? = null,
    traveledPlanarDistance: Double? = null,
    totalPlanarDistance: Double? = null,
    descentPressStartDistance: Double? = null,
    descentEdgeDistance: Double? = null,
    descentContactDelayDistance: Double? = null,
    descentContactDistanceOverride: Double? = null
): GenericStairTakeoverMeshCompTargetOffset {
    val maxOffset = maxOffsetY.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val plannedDrop = pathEndY
        ?.let { (pathStartY - it).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0 }
        ?: 0.0

    // Drops of 0.05 or less, or no pathEndY at all, take the lift branch below instead of the
    // descent press logic.
    if (plannedDrop > 0.05) {
        val footDrop = (pathStartY - pathSampleY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val remainingPlanarDistance = resolveRemainingPlanarDistance(
            traveledPlanarDistance = traveledPlanarDistance,
            totalPlanarDistance = totalPlanarDistance
        )
        // Press start distances that are non-finite or near zero count as absent, which turns off
        // the planar press gate.
        val pressStartDistance = descentPressStartDistance?.takeIf { it.isFinite() && it > 1.0E-4 }
        val sourceEdgeDistance = resolveDescentContactDistance(
            traveledPlanarDistance = traveledPlanarDistance,
            edgeDistance = descentEdgeDistance,
            contactDelayDistance = descentContactDelayDistance
        )
        // A finite override replaces the contact distance derived from the edge and delay
        // distances.
        val contactDistance = descentContactDistanceOverride?.takeIf { it.isFinite() }
            ?: sourceEdgeDistance
        val pressAnticipationDropY = resolveGenericStairDescentMeshPressY(
            totalDropY = plannedDrop,
            planarProgress = planarProgress,
            pressStartDistance = pressStartDistance,
            contactDistance = contactDistance
        )
        val usePlanarPressGate = contactDistance != null && pressStartDistance != null
        val pressAheadLimitY = resolveGenericStairDescentMeshPressAheadLimitY(plannedDrop)
        val targetRemainingDrop = if (usePlanarPressGate) {
            resolveGenericStairDescentMeshPressTargetDrop(
                totalDropY = plannedDrop,
                sampleDropY = footDrop,
                anticipationDropY = pressAnticipationDropY,
                pressAheadLimitY = pressAheadLimitY
            )
        } else {
            // Without the planar press gate, take the larger of the two drop estimates.
            maxOf(footDrop, pressAnticipationDropY)
        }
            .coerceIn(0.0, plannedDrop)
        // Falls back from the capsule to the path sample and then to the path start, so the base
        // is always defined even when inputs are NaN.
        val capsuleBase = capsuleY?.takeIf { it.isFinite() } ?: pathSampleY.takeIf { it.isFinite() } ?: pathStartY
        val desiredMeshY = pathStartY - targetRemainingDrop
        // Clamped to [-maxOffset, 0], so the mesh is only ever pulled down toward the capsule,
        // never raised above it. With a drop of 0.6, a capsule 0.1 below the start and maxOffset
        // 0.3, the raw offset is -0.5 and it is clipped to -0.3.
        val targetOffsetY = (desiredMeshY - capsuleBase).coerceIn(-maxOffset, 0.0)
        return GenericStairTakeoverMeshCompTargetOffset(
            targetOffsetY = targetOffsetY,
            footDropY = 0.0,
            capsuleDropY = 0.0,
            totalDropY = plannedDrop,
            remainingDropY = (-targetOffsetY).coerceAtLeast(0.0),
            targetRemainingDropY = targetRemainingDrop,
            pressAheadLimitY = pressAheadLimitY,
            remainingPlanarDistance = remainingPlanarDistance ?: Double.NaN,
            contactDistance = contactDistance ?: Double.NaN,
            pressStartDistance = pressStartDistance ?: Double.NaN,
            slopeEdgeDistance = descentEdgeDistance?.takeIf { it.isFinite() } ?: Double.NaN,
            bodyContactDelayDistance = descentContactDelayDistance?.takeIf { it.isFinite() } ?: Double.NaN,
            clipped = (desiredMeshY - capsuleBase) < -maxOffset
        )
    }

    // Ascent or flat ground: the mesh offsets down by the larger of the foot lift and the capsule
    // lift. A non-finite capsule lift falls back to the foot lift.
    val footLift = (pathSampleY - pathStartY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val capsuleLift = capsuleY
        ?.let { (it - pathStartY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: footLift }
        ?: footLift
    val totalLift = maxOf(footLift, capsuleLift)
    return GenericStairTakeoverMeshCompTargetOffset(
        targetOffsetY = (-totalLift).coerceIn(-maxOffset, 0.0),
        footDropY = footLift,
        capsuleDropY = capsuleLift,
        clipped = totalLift > maxOffset + 1.0E-6
    )
}

fun resolveGenericStairTwoPhaseDescentMeshCompTargetOffset(
    phase: GenericStairDescentTakeoverPhase,
    maxOffsetY: Double
): GenericStairTakeoverMeshCompTargetOffset {
    val maxOffset = maxOffsetY.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    // Non-finite drops, or drops of 0.05 or less, return a zero offset, so the division by
    // totalDrop below only sees positive values.
    val totalDrop = phase.totalDropY
        .takeIf { it.isFinite() && it > 0.05 }
        ?.coerceAtLeast(0.0)
        ?: return GenericStairTakeoverMeshCompTargetOffset(
            targetOffsetY = 0.0,
            footDropY = 0.0,
            capsuleDropY = 0.0
        )
    // The press never exceeds maxOffset. With a 1.0 drop and maxOffset 0.4, the press is capped at
    // 0.4 and the result is marked clipped.
    val pressAheadLimitY = minOf(totalDrop, maxOffset)
    val clipped = totalDrop > maxOffset + 1.0E-6
    val targetRemainingDrop = if (phase.inPressPhase) {
        val pressProgress = phase.phaseProgress
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0f
        // Non-finite progress counts as 0, so the press starts from no offset rather than
        // propagating NaN.
        pressAheadLimitY * pressProgress
    } else {
        val sampleDrop = phase.sampledDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDrop)
            ?: 0.0
        val sampleMeshDrop = if (totalDrop > 1.0E-6) {
            pressAheadLimitY * (sampleDrop / totalDrop).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        (pressAheadLimitY - sampleMeshDrop).coerceIn(0.0, pressAheadLimitY)
    }
    return GenericStairTakeoverMeshCompTargetOffset(
        targetOffsetY = -targetRemainingDrop.coerceIn(0.0, maxOffset),
        footDropY = 0.0,
        capsuleDropY = 0.0,
        totalDropY = totalDrop,
        remainingDropY = targetRemainingDrop.coerceIn(0.0, pressAheadLimitY),
        targetRemainingDropY = targetRemainingDrop.coerceIn(0.0, pressAheadLimitY),
        pressAheadLimitY = pressAheadLimitY,
        remainingPlanarDistance = if (phase.inPressPhase) {
            phase.upperSegmentDistance * (1.0 - phase.phaseProgress.coerceIn(0f, 1f))
        } else {
            phase.slopeSegmentDistance * (1.0 - phase.slopeProgress.coerceIn(0f, 1f))
        },
        contactDistance = Double.NaN,
        pressStartDistance = phase.upperSegmentDistance,
        slopeEdgeDistance = phase.upperSegmentDistance,
        bodyContactDelayDistance = 0.0,
        clipped = clipped
    )
}

fun resolveGenericStairDescentTakeoverMeshOffsetY(
    targetOffsetY: Double,
    currentOffsetY: Double,
    descentPhase: GenericStairDescentTakeoverPhase?,
    fullPressY: Double
): Double {
    // A non-finite target becomes 0, which means no mesh offset.
    val authoritativeTarget = targetOffsetY.takeIf(Double::isFinite) ?: 0.0
    if (descentPhase == null) return authoritativeTarget
    return when {
        !descentPhase.inPressPhase -> authoritativeTarget
        // While pressing, a current offset that is already deeper than the target is kept rather
        // than pulled back up. It is bounded only by fullPressY, or totalDropY if that is not
        // usable, so the mesh does not spring upward mid-press.
        currentOffsetY.isFinite() && currentOffsetY < authoritativeTarget -> {
            val limit = fullPressY.takeIf { it.isFinite() && it > 1.0E-6 }
                ?: descentPhase.totalDropY.takeIf { it.isFinite() && it > 1.0E-6 }
                ?: return minOf(authoritativeTarget, currentOffsetY)
            minOf(
                authoritativeTarget,
                currentOffsetY.coerceIn(-limit.coerceAtLeast(0.0), 0.0)
            )
        }
        else -> authoritativeTarget
    }
}

fun shouldSnapGenericStairTakeoverMeshCurrent(
    descentPhase: GenericStairDescentTakeoverPhase?
): Boolean = false

fun shouldSyncGenericStairTakeoverMeshCurrentToTarget(
    descentPhase: GenericStairDescentTakeoverPhase?
): Boolean = false

fun shouldPreviewGenericStairDescentMeshRestore(
    descentPhase: GenericStairDescentTakeoverPhase?,
    minSampledDropY: Double = 1.0E-4
): Boolean = false

/**
 * Press and slope phases use a fixed mesh follow speed; other states return null so the
 * component default is kept.
 */
fun resolveGenericStairTakeoverMeshFollowSpeedOverride(
    descentPhase: GenericStairDescentTakeoverPhase?
): Double? {
    return if (descentPhase?.inPressPhase == true || descentPhase?.inSlopePhase == true) {
        48.0
    } else {
        null
    }
}
