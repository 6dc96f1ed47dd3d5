package cn.tallenia.spark_core.animation.parallel_graph.integration

import java.util.Locale
import kotlin.jvm.internal.Ref
import net.minecraft.world.phys.Vec3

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
