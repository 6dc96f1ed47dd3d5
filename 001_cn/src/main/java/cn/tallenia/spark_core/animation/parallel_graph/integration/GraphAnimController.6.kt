package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.sqrt

internal fun resolveGenericStairTakeoverInitialPlanarDistance(
    activeSourceDistance: Double?,
    stickyPublishDistance: Double?,
    freshInitialMovementDistance: Double?,
    isGenericStairDescentPath: Boolean,
    totalDistance: Double,
    freshGenericStairDescentInitialPlanarDistance: Double? = null,
): Double {
    if (!totalDistance.isFinite() || totalDistance <= 0.0) return 0.0
    val stableInitialDistance =
        when {
            // A finite active source distance wins over every other source, even when this is a
            // stair descent path.
            activeSourceDistance?.isFinite() == true -> activeSourceDistance
            stickyPublishDistance?.isFinite() == true -> stickyPublishDistance
            // On a descent path a fresh movement distance is never used: a missing, non-finite or
            // negative descent distance falls back to 0.0.
            isGenericStairDescentPath ->
                freshGenericStairDescentInitialPlanarDistance
                    ?.takeIf { it.isFinite() && it >= 0.0 }
                    ?: 0.0
            freshInitialMovementDistance?.isFinite() == true -> freshInitialMovementDistance
            else -> 0.0
        }
    // Clamped to the track, so a distance of 7.0 on a total of 5.0 yields 5.0.
    return stableInitialDistance.coerceIn(0.0, totalDistance)
}

internal fun resolveGenericStairDescentTwoPhaseRemainingTime(
    consumedDistance: Double,
    upperDistance: Double,
    slopeDistance: Double,
    pressDurationSec: Double,
    slopeDurationSec: Double,
): Double {
    // Any non-positive or non-finite phase length or duration means there is no timed remainder at
    // all.
    if (!upperDistance.isFinite() || upperDistance <= 0.000001) return 0.0
    if (!slopeDistance.isFinite() || slopeDistance <= 0.000001) return 0.0
    if (!pressDurationSec.isFinite() || pressDurationSec <= 0.000001) return 0.0
    if (!slopeDurationSec.isFinite() || slopeDurationSec <= 0.000001) return 0.0
    val totalDistance = upperDistance + slopeDistance
    val safeConsumedDistance =
        consumedDistance.takeIf { it.isFinite() }?.coerceIn(0.0, totalDistance) ?: 0.0
    // While still on the upper phase the whole slope duration is still ahead. For example, upper
    // 2.0, consumed 0.5, press 0.4s and slope 1.0s gives 0.4 * 0.75 + 1.0 = 1.3s.
    return if (safeConsumedDistance < upperDistance) {
        val upperRemaining =
            ((upperDistance - safeConsumedDistance) / upperDistance).coerceIn(0.0, 1.0)
        pressDurationSec * upperRemaining + slopeDurationSec
    } else {
        // Past the upper phase only the slope fraction is left. For example, slope 3.0, total 5.0,
        // consumed 3.5 gives 1.0 * 0.5 = 0.5s.
        val slopeRemaining =
            ((totalDistance - safeConsumedDistance) / slopeDistance).coerceIn(0.0, 1.0)
        slopeDurationSec * slopeRemaining
    }
}

/**
 * Vertical press of the body carry into a descending stair mesh. Eased by the remaining contact
 * distance when both distances are known, otherwise by the planar progress.
 */
internal fun resolveGenericStairDescentMeshPressY(
    totalDropY: Double,
    planarProgress: Float?,
    fullPressProgress: Float = 0.45f,
    pressStartDistance: Double? = null,
    contactDistance: Double? = null,
): Double {
    // Drops of 0.05 or less are treated as flat, so no press is applied.
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    val start =
        pressStartDistance
            ?.takeIf { it.isFinite() && it > 0.0001 }
    val contact = contactDistance?.takeIf { it.isFinite() }
    if (contact != null && start != null) {
        // A contact past the start clamps to 0 and a negative contact clamps to 1, so the press
        // stays within the drop.
        val approach = ((start - contact) / start).coerceIn(0.0, 1.0)
        // Smoothstep: for start 1.0 and contact 0.5, the approach is 0.5, the eased value is 0.5,
        // and a drop of 0.4 presses 0.2.
        val eased = approach * approach * (3.0 - 2.0 * approach)
        return totalDropY * eased
    }
    val progress =
        planarProgress
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?.toDouble()
            ?: return 0.0
    // A bad or tiny full-press progress falls back to 0.45. Otherwise it is kept within 0.05..1.0
    // so the division stays bounded.
    val denominator =
        fullPressProgress
            .takeIf { it.isFinite() && it > 0.0001f }
            ?.coerceIn(0.05f, 1.0f)
            ?.toDouble()
            ?: 0.45f.toDouble()
    // Full press is reached once progress hits the denominator. With the default, a progress of
    // 0.45 or more presses the whole drop.
    val eased = (progress / denominator).coerceIn(0.0, 1.0)
    val smooth = eased * eased * (3.0 - 2.0 * eased)
    return totalDropY * smooth
}

/**
 * Press target: the anticipated drop, capped by the sampled drop plus a look-ahead limit.
 */
internal fun resolveGenericStairDescentMeshPressTargetDrop(
    totalDropY: Double,
    sampleDropY: Double,
    anticipationDropY: Double,
    pressAheadLimitY: Double = resolveGenericStairDescentMeshPressAheadLimitY(totalDropY),
): Double {
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    val safeSampledDrop =
        sampleDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDropY)
            ?: 0.0
    val safeAnticipatedDrop =
        anticipationDropY
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, totalDropY)
            ?: 0.0
    val safeAheadLimit =
        pressAheadLimitY
            .takeIf { it.isFinite() && it > 0.0001 }
            ?: resolveGenericStairDescentMeshPressAheadLimitY(totalDropY)
    // The anticipated drop may lead the sampled drop by at most the ahead limit. For example, with
    // total 1.0, sample 0.2, anticipation 0.6 and limit 0.12, the result is 0.32.
    val nearbySampledDrop = (safeSampledDrop + safeAheadLimit).coerceIn(0.0, totalDropY)
    return min(safeAnticipatedDrop, nearbySampledDrop)
        .coerceIn(0.0, totalDropY)
}

internal fun resolveGenericStairDescentMeshPressAheadLimitY(totalDropY: Double): Double {
    if (!totalDropY.isFinite() || totalDropY <= 0.05) return 0.0
    // The limit is a quarter of the drop, capped at 0.12. A drop of 0.2 gives 0.05, and a drop of
    // 1.0 gives 0.12.
    return min(0.12, totalDropY * 0.25).coerceAtLeast(0.0)
}

internal fun resolveRemainingPlanarDistance(
    traveledPlanarDistance: Double?,
    totalPlanarDistance: Double?,
): Double? {
    if (totalPlanarDistance?.isFinite() != true || totalPlanarDistance < 0.0) return null
    val traveled = traveledPlanarDistance
    if (traveled?.isFinite() != true || traveled < 0.0) return null
    // Overshoot reports 0.0 rather than a negative value. Invalid inputs give null so callers can
    // tell the two cases apart.
    return (totalPlanarDistance - traveled).coerceAtLeast(0.0)
}

internal fun resolveDescentContactDistance(
    traveledPlanarDistance: Double?,
    edgeDistance: Double?,
    contactDelayDistance: Double?,
): Double? {
    val traveled = traveledPlanarDistance
    if (traveled?.isFinite() != true || traveled < 0.0) return null
    if (edgeDistance?.isFinite() != true) return null
    val contactDelay = contactDelayDistance?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    // The result may be negative once travel passes the edge plus the delay. The sign of the edge
    // distance is ignored.
    return edgeDistance.absoluteValue + contactDelay - traveled
}

/**
 * For a track made of a flat upper landing followed by a lower target, returns the planar distance
 * left on the upper landing since the track was built.
 */
internal fun resolveAuthoredStairDescentRemainingContactDistance(
    trackPoints: List<Vec3>,
    traveledPlanarDistance: Double?,
    initialPlanarDistance: Double?,
): Double? {
    // Needs a start, an edge and at least one later point; the last point is the lower target.
    if (trackPoints.size < 3) return null
    val upperStart = trackPoints[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = trackPoints[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = trackPoints.last().takeIf { isFiniteVec3Payload(it) } ?: return null
    // The upper segment must be level within 0.001, and the target must sit more than 0.05 below
    // the edge.
    if (abs(upperStart.y - upperEdge.y) > 0.001) return null
    if (lowerTarget.y >= upperEdge.y - 0.05) return null
    val upperDx = upperEdge.x - upperStart.x
    val upperDz = upperEdge.z - upperStart.z
    val upperLength =
        sqrt(upperDx * upperDx + upperDz * upperDz)
            .takeIf { it.isFinite() && it > 0.0001 }
            ?: return null
    val traveled = traveledPlanarDistance?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val traveledSinceBuild =
        (traveled - (initialPlanarDistance?.takeIf { it.isFinite() && it >= 0.0 } ?: return null))
            .coerceAtLeast(0.0)
    return (upperLength - traveledSinceBuild).coerceAtLeast(0.0)
}

/**
 * Picks the Comp vertical offset to keep and the takeover mode label when leaving the generic
 * stair mesh hold.
 */
internal fun resolveGenericStairMeshCompExitPlan(
    pausedForInput: Boolean,
    pausedForFootSupport: Boolean,
    currentOffsetY: Double,
    holdOffsetY: Double?,
    holdGravityFallbackActive: Boolean,
    continuousAscentCarry: Boolean,
    continuousAscentProbeGrace: Boolean,
): GenericStairMeshCompExitPlan {
    // Ascent carry or probe grace always keeps the current offset, bypassing the hold-posture
    // rules.
    val preservingHoldPosture =
        !continuousAscentCarry &&
            !continuousAscentProbeGrace
    val targetCompOffsetYWorld =
        when {
            // A gravity fallback prefers the hold offset. Pauses for input or foot support instead
            // prefer the current offset.
            preservingHoldPosture && holdGravityFallbackActive ->
                holdOffsetY?.takeIf { it.isFinite() }
                    ?: currentOffsetY.takeIf { it.isFinite() }
                    ?: 0.0
            preservingHoldPosture && (pausedForFootSupport || pausedForInput) ->
                currentOffsetY.takeIf { it.isFinite() }
                    ?: holdOffsetY?.takeIf { it.isFinite() }
                    ?: 0.0
            // A plain exit with no pause or fallback resets the offset to zero.
            preservingHoldPosture -> 0.0
            else -> {
                currentOffsetY.takeIf { it.isFinite() }
                    ?: holdOffsetY?.takeIf { it.isFinite() }
                    ?: 0.0
            }
        }
    return GenericStairMeshCompExitPlan(
        clearLegacyGenericStairMeshCompHoldVerticalOffset = false,
        targetCompOffsetYWorld = targetCompOffsetYWorld,
        recoveryTakeoverMode =
            when {
                continuousAscentCarry -> "generic_stair_chain_carry"
                continuousAscentProbeGrace -> "generic_stair_chain_probe_grace"
                holdGravityFallbackActive -> "generic_stair_recovery_hold_gravity_fallback"
                pausedForFootSupport -> "generic_stair_recovery_wait_foot_support_hold"
                pausedForInput -> "generic_stair_recovery_wait_repress_hold"
                else -> "generic_stair_takeover_restore"
            },
    )
}
