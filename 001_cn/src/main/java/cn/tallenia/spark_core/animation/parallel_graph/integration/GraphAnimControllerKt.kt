package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.play.root.GenericStairDescentTakeoverPhase
import net.minecraft.world.phys.Vec3
import java.util.Locale
import kotlin.jvm.internal.Ref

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

fun shouldHoldGenericStairMeshRecoveryForFootSupport(
    meshRecoveryVisible: Boolean,
    leftFootGrounded: Boolean,
    rightFootGrounded: Boolean,
    requireBothFeetGrounded: Boolean = true,
    descentRecoveryActive: Boolean = true,
): Boolean {
    if (!descentRecoveryActive) return false
    if (meshRecoveryVisible && requireBothFeetGrounded) {
        // Recovery is held while either foot is off the ground.
        return !(leftFootGrounded && rightFootGrounded)
    }
    return false
}

fun shouldQueueGenericStairMeshRecoveryForwardPush(
    previousRecoveryPause: Boolean,
    holdLatchedForInput: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float? = null,
    commitProgress: Float = 0.5f,
    justExitedGenericStairTakeover: Boolean = false,
    footSupportReady: Boolean = true,
    forwardHeld: Boolean = true,
): Boolean {
    if (!footSupportReady) return false
    if (!forwardHeld) return false

    // After a recovery pause, the hold latch must be set. Without a pause, continuous forward
    // input is enough.
    val recoveryResumeOrContinuousForward = if (previousRecoveryPause) holdLatchedForInput else true
    // 刚退出 takeover 时直接放行；否则恢复进度需达到提交阈值。
    val recoveryReadyForPlanarCommit = justExitedGenericStairTakeover ||
        recoveryProgress?.takeIf { it.isFinite() }?.let { it >= commitProgress.coerceIn(0.0f, 1.0f) } == true
    return recoveryResumeOrContinuousForward &&
        !holdRecoveryForInput &&
        resumeGranted &&
        meshRecoveryVisible &&
        recoveryReadyForPlanarCommit
}

fun shouldCancelGenericStairInputHoldForMoveOverride(
    forwardAxis: Float,
    leftAxis: Float,
    threshold: Float = 0.2f,
): Boolean {
    val f = forwardAxis.takeIf { it.isFinite() } ?: 0.0f
    val s = leftAxis.takeIf { it.isFinite() } ?: 0.0f
    // A NaN, infinite or negative threshold falls back to 0.2.
    val dead = threshold.takeIf { it.isFinite() && it >= 0.0f } ?: 0.2f
    if (kotlin.math.abs(f) <= dead && kotlin.math.abs(s) <= dead) return false
    // 有移动输入但不是向前输入时才取消输入暂停。
    return f <= dead
}

fun shouldPlayGenericStairMeshRecoveryPose(
    previousRecoveryPause: Boolean,
    holdLatchedForInput: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
    meshRecoveryVisible: Boolean,
): Boolean {
    // 恢复态不播侧身倾斜。
    return false
}

fun shouldUseGenericStairRearRecoveryIk(
    takeoverActive: Boolean,
    meshRecoveryVisible: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
): Boolean {
    if (!meshRecoveryVisible) return false
    if (takeoverActive) return false
    // While input holds recovery, rear IK waits for the resume grant.
    if (holdRecoveryForInput && !resumeGranted) return false
    return true
}

fun shouldPlayGenericStairRearLegRecoveryTilt(
    meshRecoveryVisible: Boolean,
    holdRecoveryForInput: Boolean,
    resumeGranted: Boolean,
): Boolean {
    return meshRecoveryVisible &&
        (!holdRecoveryForInput || resumeGranted)
}

fun resolveMeshRecoveryResumeTrigger(
    releaseObserved: Boolean,
    forwardHeld: Boolean,
    forwardHeldLastTick: Boolean,
    forwardHeldGameTicks: Long = if (forwardHeld && forwardHeldLastTick) 1L else 0L,
    requiredForwardHeldGameTicks: Long = 0L,
): String? {
    if (!forwardHeld) return null
    // A negative requirement counts as 0, so forward being held is then enough.
    if (forwardHeldGameTicks < requiredForwardHeldGameTicks.coerceAtLeast(0L)) return null
    return "forward_held"
}

fun shouldRetainStairResidualPlanarLock(
    stairResidualPlanarLockActive: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    lockTicksRemaining: Int,
    explicitInputPause: Boolean,
    recoveryResumeGranted: Boolean,
): Boolean {
    if (!stairResidualPlanarLockActive) {
        return false
    }
    // stair takeover 期间由 controller 接管水平位移，残余锁立即释放。
    if (liveGenericStairTakeoverSource) {
        return false
    }
    if (recoveryResumeGranted) {
        return false
    }
    // An explicit input pause keeps the lock no matter how many lock ticks remain.
    if (explicitInputPause) {
        return true
    }
    return lockTicksRemaining > 0
}

fun meshRecoveryHorizontalFreezeReason(
    explicitInputPause: Boolean,
    resumedAfterInputHold: Boolean,
    stairResidualPlanarLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    recoveryResumeGranted: Boolean,
    holdResumePendingCommit: Boolean = false,
): String = when {
    explicitInputPause -> "explicit_input_pause"
    // pending 未提交前不得把 head hold 提前释放。
    holdResumePendingCommit -> "hold_resume_pending_commit"
    // 与 shouldFreezeHorizontalMotionForMeshRecoveryWait 的恢复收尾同条件。
    resumedAfterInputHold && meshRecoveryVisible && !liveGenericStairTakeoverSource -> "mesh_recovery_resume_hold"
    recoveryResumeGranted -> "none"
    stairResidualPlanarLockActive -> "stair_residual_lock"
    meshRecoveryVisible && !liveGenericStairTakeoverSource -> "mesh_recovery_visible"
    else -> "none"
}

fun shouldFreezeHorizontalMotionForMeshRecoveryWait(
    explicitInputPause: Boolean,
    resumedAfterInputHold: Boolean,
    stairResidualPlanarLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    recoveryResumeGranted: Boolean,
    holdResumePendingCommit: Boolean = false,
    lateralMoveIntent: Boolean = false,
): Boolean {
    // 显式输入暂停
    if (explicitInputPause) return true
    // 恢复计时结束但水平 delta 尚未提交的几 tick 里，head 不得提前松开。
    if (holdResumePendingCommit) return true
    // 恢复计时刚结束、mesh recovery 仍视觉活跃时，head 不得立即松开。
    if (resumedAfterInputHold && meshRecoveryVisible && !liveGenericStairTakeoverSource) return true
    // 玩家已重新按下前进：媒体恢复放行水平位移。
    if (recoveryResumeGranted) return false
    // This is reached only after the resume grant, so a granted resume releases the residual lock
    // even while it is active.
    if (stairResidualPlanarLockActive) return true
    // 横向移动输入时松开恢复水平 lock，交给原生水平移动处理。
    if (lateralMoveIntent) return false
    return meshRecoveryVisible && !liveGenericStairTakeoverSource
}

fun shouldFreezeVerticalMotionForMeshRecoveryWait(
    explicitInputPause: Boolean,
    holdGravityFallbackActive: Boolean = false,
    holdResumePendingCommit: Boolean = false,
    completedAscentHandoffActive: Boolean = false,
    liveGenericStairTakeoverSource: Boolean = false,
): Boolean {
    // A live stair takeover overrides every vertical freeze condition.
    if (liveGenericStairTakeoverSource) return false
    return explicitInputPause ||
        holdGravityFallbackActive ||
        holdResumePendingCommit ||
        completedAscentHandoffActive
}

internal fun shouldUseBodyPathVisualTarget(
    visualFoot: String?,
    effectorSide: String,
    pathHasPoints: Boolean,
    bodyPathActive: Boolean,
    bodyTakeoverActive: Boolean,
    progress: Float?,
    bodyPathDescending: Boolean = true,
    effectorFootPathsSuppressed: Boolean = false,
): Boolean {
    if (effectorFootPathsSuppressed) return false
    if (!bodyPathDescending) return false
    // The comparison ignores case. A null visualFoot never matches, so it returns false.
    if (!visualFoot.equals(effectorSide, true)) return false
    if (!pathHasPoints || !(bodyPathActive || bodyTakeoverActive)) return false
    // Null or non-finite progress disables the body path target.
    return progress?.isFinite() == true
}

internal fun shouldSuppressGenericStairEffectorFootPaths(
    bodyPathActive: Boolean,
    bodyTakeoverActive: Boolean,
    bodyHoldActive: Boolean = false,
    bodyRecoveryStateActive: Boolean = false,
    stairPathActive: Boolean = false,
    stairTakeoverActive: Boolean = false,
    stairHoldActive: Boolean = false,
    stairDescentPending: Boolean = false,
    bodyPathHasPoints: Boolean = false,
    stairPathHasPoints: Boolean = false,
): Boolean {
    return bodyPathActive ||
        bodyTakeoverActive ||
        bodyHoldActive ||
        bodyRecoveryStateActive ||
        stairPathActive ||
        stairTakeoverActive ||
        stairHoldActive ||
        stairDescentPending ||
        bodyPathHasPoints ||
        stairPathHasPoints
}

// 优先用剩余竖直距离判断上升锁；缺失时按 progress 是否仍在前半段判断。
fun resolveStairTakeoverAscentLockActive(
    takeoverActive: Boolean,
    progress: Float?,
    remainingVerticalDistance: Double?,
): Boolean {
    if (!takeoverActive) return false
    val remainingVertical = remainingVerticalDistance?.takeIf { it.isFinite() }
    if (remainingVertical != null) {
        // When the remaining vertical distance is finite, it alone decides: the lock stays while
        // more than 0.010 remains.
        return remainingVertical > 0.010
    }
    val takeoverProgress = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)

    // With no usable progress, the lock stays on.
    return takeoverProgress?.let { it < 0.50f } ?: true
}

private fun isFiniteVec3Payload(value: Vec3): Boolean {
    return value.x.isFinite() && value.y.isFinite() && value.z.isFinite()
}

internal fun normalizeStairForcedFootSide(raw: String?): String? {
    // Locale.ROOT keeps lowercasing independent of the user's locale. Surrounding whitespace is
    // trimmed, and anything other than left or right becomes null.
    val normalized = raw?.trim()?.lowercase(Locale.ROOT)
    return when (normalized) {
        "left", "right" -> normalized
        else -> null
    }
}

/**
 * This matches exact lowercase strings only, so pass values through normalizeStairForcedFootSide
 * first.
 */
internal fun oppositeStairForcedFootSide(side: String?): String? =
    when (side) {
        "left" -> "right"
        "right" -> "left"
        else -> null
    }

/**
 * A null value counts as false.
 */
fun shouldUsePredictIkTakeoverCustomSweep(activeTakeoverUsesCustomRootMotionSweep: Boolean?): Boolean =
    activeTakeoverUsesCustomRootMotionSweep == true

/**
 * Non-finite times become infinity, so a foot with no valid time never counts as sooner. The foot
 * with less time left gets 0 and the other gets 1. For example, left 0.2 and right 0.5 gives (0,
 * 1). Equal times, or both non-finite, give (0, 0).
 */
fun synthesizePredictIkFootPlantedCurves(leftRemainingSec: Float, rightRemainingSec: Float): Pair<Float, Float> {
    val leftRemaining = leftRemainingSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: Float.POSITIVE_INFINITY
    val rightRemaining = rightRemainingSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: Float.POSITIVE_INFINITY
    return when {
        rightRemaining < leftRemaining -> 1.0f to 0.0f
        leftRemaining < rightRemaining -> 0.0f to 1.0f
        else -> 0.0f to 0.0f
    }
}

private fun computeStairTakeoverPathSignatureMix(pathSignatureHash: Ref.LongRef, value: Long) {
    // This is a multiply-by-31 rolling hash, and Long overflow wraps silently. The result depends
    // on the order of the values, not just the set.
    pathSignatureHash.element = pathSignatureHash.element * 31L + value
}

private fun isJumpPresentationValueActive(value: Float?): Boolean =
    value?.takeIf { it.isFinite() }?.let { it > 0.0001f } ?: false
