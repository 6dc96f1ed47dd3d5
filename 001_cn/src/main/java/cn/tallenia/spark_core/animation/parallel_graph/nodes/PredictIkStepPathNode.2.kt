package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.animation.parallel_graph.integration.shouldSuppressGenericStairEffectorFootPaths
import cn.tallenia.spark_core.animation.parallel_graph.integration.shouldBlockPredictIkFreshStartByDistance
import cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorRuntime
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

internal fun resolvePredictIkStablePathLaunchWorld(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase?,
    wasInSwing: Boolean,
    currentFootWorld: Vec3
): Vec3 {
    // The launch snapshot is only read when an authority phase exists; otherwise the live foot
    // position is used.
    if (authorityPhase == null) return currentFootWorld
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return currentFootWorld
    // With no stored launch point, the current foot position is used.
    return runtime.pathLaunchWorld ?: currentFootWorld
}

/**
 * 更严格的 sticky 抬脚目标：
 * - 若当前支撑脚已经有一个合法的向前/原地落点，就必须优先采用它，避免时序上错误回退到上一步 sticky raised target；
 * - sticky 仅用于“当前支撑脚还没找到新落点，但正处于刚进入/刚离地”的窗口内临时补位。
 */
internal fun resolvePredictIkStickyRaisedTargetGround(
    startGround: Vec3,
    directTargetGround: Vec3?,
    raisedProbeEndGround: Vec3?,
    lastRaisedEndGroundWorld: Vec3?,
    rootMotionTakeoverActive: Boolean,
    effectiveSwingWindow: Boolean,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Vec3? {
    // The threshold is the larger of minStepRise and flatGroundEpsilon; a non-finite minStepRise
    // falls back to the epsilon alone. Example: 0.1 and 0.02 give 0.1.
    val raisedThreshold = if (minStepRise.isFinite()) {
        minStepRise.coerceAtLeast(flatGroundEpsilon)
    } else {
        flatGroundEpsilon
    }
    val lowersBelowStart = lowersBelowStart(startGround, flatGroundEpsilon, directTargetGround)
    // A raised probe result is taken first unless the direct target drops by at least
    // flatGroundEpsilon below the start.
    if (!lowersBelowStart && raisedProbeEndGround != null) {
        return raisedProbeEndGround
    }
    val directAllowsRaised = heightAllows(startGround, raisedThreshold, directTargetGround)
    if (directAllowsRaised) return directTargetGround
    // A direct target that steps down is returned as is, so a stale raised target never replaces a
    // real descent.
    if (lowersBelowStart) return directTargetGround
    // The sticky target from the last step is used only inside a takeover or swing window, and
    // only if it still clears the rise threshold from the current start.
    val allowStickyRaisedTarget = (rootMotionTakeoverActive || effectiveSwingWindow) &&
        !lowersBelowStart &&
        heightAllows(startGround, raisedThreshold, lastRaisedEndGroundWorld)
    return when {
        allowStickyRaisedTarget -> lastRaisedEndGroundWorld
        else -> directTargetGround
    }
}

private fun heightAllows(startGround: Vec3, threshold: Double, targetGround: Vec3?): Boolean {
    val target = targetGround ?: return false
    // A non-finite delta, such as one coming from NaN coordinates, never passes.
    val delta = target.y - startGround.y
    return delta.isFinite() && delta >= threshold
}

private fun lowersBelowStart(startGround: Vec3, flatGroundEpsilon: Double, targetGround: Vec3?): Boolean {
    val target = targetGround ?: return false
    val delta = target.y - startGround.y
    return delta.isFinite() && delta <= -flatGroundEpsilon
}

/**
 * 是否允许规划真正的“抬脚进入更高台阶”的 raised path。
 *
 * 阈值取 `minStepRise` 与 `flatGroundEpsilon` 中较大者（`minStepRise` 非有限值时仅用 `flatGroundEpsilon`）。
 */
internal fun shouldEnablePredictIkRaisedPath(
    heightDelta: Double,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Boolean {
    val threshold = if (minStepRise.isFinite()) {
        minStepRise.coerceAtLeast(flatGroundEpsilon)
    } else {
        flatGroundEpsilon
    }
    return heightDelta.isFinite() && heightDelta >= threshold
}

/**
 * raised landing probe 触发判定。
 *
 * 仅当存在目标落点、高度差有限、目标不低于起点，且直接目标尚未达到 raised path 阈值时，才返回 `true`。
 */
internal fun shouldAttemptPredictIkRaisedLandingProbe(
    targetGround: Vec3?,
    directHeightDelta: Double,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Boolean {
    if (targetGround == null) return false
    if (!directHeightDelta.isFinite()) return false
    // Targets lower than the start by at least flatGroundEpsilon never trigger the probe; probing
    // is only for flat or slightly higher targets.
    if (directHeightDelta <= -flatGroundEpsilon) return false
    return !shouldEnablePredictIkRaisedPath(
        heightDelta = directHeightDelta,
        minStepRise = minStepRise,
        flatGroundEpsilon = flatGroundEpsilon
    )
}

/**
 * 仅当真的已经到了“几乎抬不动脚”的距离时，才把 `blocked_raised_path_target` 记作近 start 异常。
 */
internal fun shouldLogPredictIkRaisedPathBlockedNearStart(
    hasRaisedTarget: Boolean,
    targetDistance: Double?,
    maxDistance: Double = 0.6
): Boolean {
    if (!hasRaisedTarget) return false
    // Null, NaN or infinite distances or limits never log. The 1.0e-6 slack makes a distance of
    // exactly maxDistance count.
    val distance = targetDistance?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    val threshold = maxDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    return distance <= threshold + 1.0e-6
}

internal fun shouldBlockPredictIkFreshPathByDistance(
    hasRuntimePath: Boolean,
    targetDistance: Double?,
    pathStartDistance: Double
): Boolean {
    // An existing runtime path is never blocked by distance.
    if (hasRuntimePath) return false
    return shouldBlockPredictIkFreshStartByDistance(targetDistance, pathStartDistance)
}

internal fun resolvePredictIkPathBuildBlockedReason(
    rawInSwing: Boolean,
    wasInSwing: Boolean,
    effectiveInSwing: Boolean,
    effectiveTargetGround: Vec3?,
    support: SupportSegment?,
    predictPathBlockedReason: String?,
    effectiveRebuildReason: String?,
    buildReturnedNull: Boolean,
    hasRuntimePath: Boolean
): String? {
    // An existing path means nothing is blocked. Checks run in priority order, so only the first
    // matching reason is reported.
    if (hasRuntimePath) return null
    if (predictPathBlockedReason != null) return predictPathBlockedReason
    if (effectiveTargetGround == null) {
        return if (support == null) "missing_support_and_target" else "missing_target"
    }
    if (!effectiveInSwing) {
        return if (rawInSwing || wasInSwing) "swing_not_effective" else "not_in_swing"
    }
    if (buildReturnedNull) return "build_returned_null"
    if (effectiveRebuildReason == null) {
        return if (support == null) "missing_support" else "no_rebuild_requested"
    }
    // Reached when swing is effective, a target exists, the build did not return null and a
    // rebuild was requested, yet there is still no path.
    return "unknown"
}

/**
 * The latched start is kept only when it sits at least minVerticalDrop above the raw start and is
 * within maxPlanarShift of it horizontally. Example: latched y 1.0 and raw y 0.9 with 0.05 planar
 * shift returns true.
 */
internal fun shouldPreservePredictIkLatchedStartGround(
    latchedStartGround: Vec3?,
    rawStartGround: Vec3?,
    minVerticalDrop: Double = 0.08,
    maxPlanarShift: Double = 0.08
): Boolean {
    val latched = latchedStartGround ?: return false
    val raw = rawStartGround ?: return false
    val verticalDrop = latched.y - raw.y
    if (!verticalDrop.isFinite() || verticalDrop < minVerticalDrop) return false

    val planarShift = sqrt(
        (latched.x - raw.x) * (latched.x - raw.x) +
            (latched.z - raw.z) * (latched.z - raw.z)
    )
    return planarShift.isFinite() && planarShift <= maxPlanarShift
}

internal fun shouldPreservePredictIkTakeoverPath(
    rebuildReason: String?,
    rootMotionTakeoverActive: Boolean,
    hasRuntimePath: Boolean
): Boolean {
    // Keeps the current path while root motion takes over and the only reason to rebuild is that
    // the support is gone.
    return rootMotionTakeoverActive &&
        hasRuntimePath &&
        rebuildReason == "missing_support"
}

/**
 * stair 预对齐激活时，或 generic stair effector 正在接管脚路径时，抑制 step 脚路径。
 */
internal fun shouldSuppressPredictIkStepFootPathForGenericStair(
    prealignActive: Boolean,
    prealignSide: String?,
    bodyPathActive: Boolean = false,
    bodyTakeoverActive: Boolean = false,
    bodyHoldActive: Boolean = false,
    bodyRecoveryStateActive: Boolean = false,
    stairPathActive: Boolean = false,
    stairTakeoverActive: Boolean = false,
    stairHoldActive: Boolean = false,
    stairDescentPending: Boolean = false,
    bodyPathHasPoints: Boolean = false,
    stairPathHasPoints: Boolean = false
): Boolean {
    // The side check ignores case; a null side never matches.
    if (prealignActive && prealignSide.equals("stair", true)) return true
    return shouldSuppressGenericStairEffectorFootPaths(
        bodyPathActive = bodyPathActive,
        bodyTakeoverActive = bodyTakeoverActive,
        bodyHoldActive = bodyHoldActive,
        bodyRecoveryStateActive = bodyRecoveryStateActive,
        stairPathActive = stairPathActive,
        stairTakeoverActive = stairTakeoverActive,
        stairHoldActive = stairHoldActive,
        stairDescentPending = stairDescentPending,
        bodyPathHasPoints = bodyPathHasPoints,
        stairPathHasPoints = stairPathHasPoints
    )
}

internal fun resolvePredictIkStepPathPauseFreezeReason(
    updateMode: GraphUpdateMode,
    meshRecoveryWaitRepress: Boolean,
    interruptionPauseActive: Boolean,
    locomotionPauseActive: Boolean
): String? = when {
    // Order sets priority: REUSE mode is reported ahead of any pause flag.
    updateMode == GraphUpdateMode.REUSE -> "reuse"
    meshRecoveryWaitRepress -> "mesh_recovery_wait_repress"
    interruptionPauseActive -> "interruption_pause"
    locomotionPauseActive -> "locomotion_pause"
    else -> null
}

internal fun resolvePredictIkPathRebuildReason(
    effectiveInSwing: Boolean,
    predictPathBlockedReason: String?,
    wasInSwing: Boolean,
    committedStepLockActive: Boolean,
    assignmentGeneration: Long,
    lastBuiltAssignmentGeneration: Long,
    hasRuntimePath: Boolean,
    hasSupport: Boolean,
    predictPathEnabled: Boolean
): String? {
    if (!effectiveInSwing) return null
    if (predictPathBlockedReason != null) return predictPathBlockedReason
    // Entering swing always rebuilds, even when a path already exists.
    if (!wasInSwing) return "swing_entered"
    if (committedStepLockActive && predictPathEnabled && !hasRuntimePath) {
        return "current_step_recover"
    }
    if (
        hasSupport &&
        predictPathEnabled &&
        !hasRuntimePath &&
        assignmentGeneration != Long.MIN_VALUE &&
        assignmentGeneration != lastBuiltAssignmentGeneration
    ) {
        return "assignment_changed"
    }
    return null
}

/**
 * Picks the swing time left this frame. A finite observed value above swingEpsilon always wins.
 * Otherwise the takeover value is used, capped by the previous value minus deltaTime. Example:
 * previous 0.30, delta 0.05, takeover 0.40 gives min(0.40, 0.25) = 0.25.
 */
internal fun resolvePredictIkRemainingSwingSec(
    observedRemainingSwingSec: Float,
    takeoverRemainingSwingSec: Float?,
    previousRemainingSwingSec: Float,
    deltaTimeSec: Float,
    swingEpsilon: Float = 1.0e-3f
): Float {
    // NaN, infinite or negative inputs count as 0, so a bad frame reads as "no swing left" and
    // never goes negative.
    val observedRemaining = observedRemainingSwingSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    if (observedRemaining > swingEpsilon) {
        return observedRemaining
    }

    val previousRemaining = previousRemainingSwingSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val deltaSec = deltaTimeSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val advancedPreviousRemaining = (previousRemaining - deltaSec).coerceAtLeast(0f)
    val takeoverRemaining = takeoverRemainingSwingSec?.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val advancedTakeoverRemaining = when {
        takeoverRemaining <= swingEpsilon -> 0f
        // When the decayed previous value has run out, the cap is dropped and the takeover value
        // is used uncapped.
        advancedPreviousRemaining <= swingEpsilon -> takeoverRemaining
        else -> takeoverRemaining.coerceAtMost(advancedPreviousRemaining)
    }

    if (advancedTakeoverRemaining > swingEpsilon) {
        return advancedTakeoverRemaining
    }
    return 0f
}
