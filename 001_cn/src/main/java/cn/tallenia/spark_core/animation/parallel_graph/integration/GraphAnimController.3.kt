package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * Descent recovery forces "mesh_recovery" even while takeover is active. Otherwise any of takeover
 * active, mesh hidden or recovery pose inactive keeps "takeover".
 */
fun resolveStairRearLockMode(
    takeoverActive: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryPoseActive: Boolean = meshRecoveryVisible,
    takeoverDescentRecoveryActive: Boolean = false
): String =
    if (!takeoverDescentRecoveryActive && (takeoverActive || !meshRecoveryVisible || !recoveryPoseActive)) {
        "takeover"
    } else {
        "mesh_recovery"
    }

fun resolveStairForcedFootLockAlphaForSide(
    side: String,
    rearLockFoot: String?,
    rearLockAlpha: Float?,
    frontLockFoot: String?,
    frontLockActive: Boolean,
    frontLockAlpha: Float = 1.0f
): Float? {
    // An unrecognized side yields no lock at all, not zero.
    val normalizedSide = normalizeStairForcedFootSide(side) ?: return null
    // The front lock counts only while active and on the same normalized side; a non-finite front
    // alpha is dropped rather than clamped.
    val frontAlpha = if (frontLockActive && normalizeStairForcedFootSide(frontLockFoot) == normalizedSide) {
        frontLockAlpha.takeIf { it.isFinite() }
    } else {
        null
    }
    val rearAlpha = if (normalizeStairForcedFootSide(rearLockFoot) == normalizedSide) rearLockAlpha else null
    // The stronger of the two locks wins; negligible alphas count as no lock.
    return listOfNotNull(frontAlpha, rearAlpha)
        .maxOrNull()
        ?.takeIf { it.isFinite() && it > 0.001f }
        ?.coerceIn(0.0f, 1.0f)
}

fun resolveStairFrontFootRecoveryLockAlpha(
    frontLockActive: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?
): Float {
    if (!frontLockActive) {
        return 0.0f
    }
    // Front lock with no visible mesh recovery means a full lock regardless of progress.
    if (!meshRecoveryVisible) {
        return 1.0f
    }
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    // Quadratic fall-off: progress 0.5 gives 1 - 0.25 = 0.75, so the foot stays mostly locked
    // until late in recovery.
    return (1.0f - progress * progress).coerceIn(0.0f, 1.0f)
}

fun resolveStairRearLegRecoveryTiltPitchDeg(
    targetPitchDeg: Double,
    elapsedSec: Double = Double.MAX_VALUE,
    delaySec: Double = 0.0,
    easeInSec: Double = 0.0
): Double {
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    // The default elapsed of Double.MAX_VALUE with zero ease-in returns the full target
    // immediately. Non-positive or non-finite times count as zero.
    val elapsed = elapsedSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    val delay = delaySec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    if (elapsed <= delay) {
        return 0.0
    }
    // An ease-in of about zero or less snaps straight to the target once the delay has passed.
    val easeIn = easeInSec.takeIf { it.isFinite() && it > 1e-6 } ?: return target
    // For example, delay 0.1 s, ease-in 0.2 s and elapsed 0.2 s gives t = 0.5, smooth = 0.5, so
    // half the target pitch.
    val t = ((elapsed - delay) / easeIn).coerceIn(0.0, 1.0)
    // Smoothstep ease-in after the delay.
    val smooth = t * t * (3.0 - 2.0 * t)
    return target * smooth
}

fun resolveStairRearLegRecoveryTiltPitchDegFromProgress(
    targetPitchDeg: Double,
    progress: Float?
): Double {
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    val alpha = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: return 0.0
    return target * alpha
}

fun resolveStairRearRecoveryExitBlend(
    progress: Float?,
    fadeStartProgress: Float = 0.35f
): Float {
    // Missing progress means the recovery has not started fading, so the blend stays full.
    val p = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return 1.0f
    // Start is capped at 0.99 so the divisor below stays at least 0.01.
    val start = fadeStartProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 0.99f) ?: 0.35f
    if (p <= start) {
        return 1.0f
    }
    // For example, start 0.35 and p 0.675 give t = 0.5, so the blend is 0.5.
    val t = ((p - start) / (1.0f - start)).coerceIn(0.0f, 1.0f)
    val smooth = t * t * (3.0f - 2.0f * t)
    return (1.0f - smooth).coerceIn(0.0f, 1.0f)
}

fun resolveStairRearRecoveryIkAlpha(
    progress: Float?,
    takeoverDescentSlopeActive: Boolean,
    fadeStartProgress: Float = 0.35f
): Float = resolveStairRearRecoveryExitBlend(progress, if (takeoverDescentSlopeActive) 0.0f else fadeStartProgress)

fun shouldRetryStairRearFootLockCapture(
    takeoverActive: Boolean,
    holdActive: Boolean = false,
    hasLatchedTarget: Boolean,
    postDescentLockSuppressed: Boolean = false
): Boolean = !postDescentLockSuppressed && (takeoverActive || holdActive) && !hasLatchedTarget

fun resolveStairBodyLeanPitchTarget(
    takeoverActive: Boolean,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
    recentStairTakeover: Boolean,
    targetPitchDeg: Double,
    pathHeightDelta: Double = Double.NaN,
    descentTargetPitchDeg: Double = -targetPitchDeg,
    descentActive: Boolean = false,
    descentRecoveryBlend: Float? = null
): Double {
    val targetPitch = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    // If the descent pitch is not finite, it falls back to the mirrored ascent pitch.
    val descentPitch = descentTargetPitchDeg.takeIf { it.isFinite() } ?: -targetPitch
    // A path dropping more than 0.05 also counts as descent when the flag is unset. A NaN delta
    // never does.
    val descent = descentActive || (pathHeightDelta.isFinite() && pathHeightDelta < -0.05)
    // A missing blend means full descent pitch.
    val blend = descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: 1.0
    val signedTargetPitch = if (descent) descentPitch * blend else targetPitch
    // The pitch is zeroed only outside takeover and input pause, unless a recent takeover is still
    // showing mesh recovery.
    return if (!takeoverActive && !recoveryPausedForInput && (!recentStairTakeover || !meshRecoveryVisible)) {
        0.0
    } else {
        signedTargetPitch
    }
}

fun resolveStairHeadDescentPitchTarget(
    leanWindowActive: Boolean,
    descentActive: Boolean,
    pathHeightDelta: Double = Double.NaN,
    targetPitchDeg: Double,
    descentRecoveryBlend: Float? = null
): Double {
    if (!leanWindowActive) {
        return 0.0
    }
    val targetPitch = targetPitchDeg.takeIf { it.isFinite() } ?: return 0.0
    val descent = descentActive || (pathHeightDelta.isFinite() && pathHeightDelta < -0.05)
    val blend = descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)?.toDouble() ?: 1.0
    return if (descent) targetPitch * blend else 0.0
}

fun resolveStairBodyLeanDescentRecoveryBlend(progress: Float?): Float {
    val p = progress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return 1.0f
    val remaining = 1.0f - p
    // Quadratic ease-out: progress 0.5 leaves 0.25 of the descent lean.
    return (remaining * remaining).coerceIn(0.0f, 1.0f)
}

fun smoothStairBodyLeanPitch(
    currentPitchDeg: Double,
    targetPitchDeg: Double,
    deltaTimeSec: Double,
    attackSec: Double,
    releaseSec: Double
): Double {
    val current = currentPitchDeg.takeIf { it.isFinite() } ?: 0.0
    val target = targetPitchDeg.takeIf { it.isFinite() } ?: 0.0
    val deltaTime = deltaTimeSec.takeIf { it.isFinite() && it > 0.0 } ?: return current
    // Leaning further in uses the attack time, easing back uses the release time.
    val timeConstant = if (abs(target) > abs(current)) attackSec else releaseSec
    // This is a first-order step per frame. A time constant of about zero or less snaps straight
    // to the target.
    val alpha = if (timeConstant.isFinite() && timeConstant > 1e-6) {
        (deltaTime / timeConstant).coerceIn(0.0, 1.0)
    } else {
        1.0
    }
    val resolved = current + (target - current) * alpha
    // Snapping to exact zero stops an endless tail of tiny values once both current and target
    // have settled.
    return if (abs(resolved) < 0.0001 && abs(target) < 0.0001) 0.0 else resolved
}

fun resolveStairRearLegRecoveryTiltRotations(
    side: String?,
    pitchDeg: Double
): StairRearLegRecoveryTiltRotations {
    val pitch = pitchDeg.takeIf { it.isFinite() } ?: 0.0
    val rotation = Vec3(pitch, 0.0, 0.0)
    // Only the named leg receives the pitch. An unknown side tilts neither leg.
    return when (normalizeStairForcedFootSide(side)) {
        "left" -> StairRearLegRecoveryTiltRotations(rotation, Vec3.ZERO)
        "right" -> StairRearLegRecoveryTiltRotations(Vec3.ZERO, rotation)
        else -> StairRearLegRecoveryTiltRotations(Vec3.ZERO, Vec3.ZERO)
    }
}

// In the path checks below, Long.MIN_VALUE marks an unknown version or signature.
fun shouldRejectRecentlyFinishedGenericStairPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    lastFinishedPathVersion: Long,
    lastFinishedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    if (hasMatchingActiveSource) {
        return false
    }
    // Only the signature is compared here; the version arguments never affect the result. If
    // either signature is unknown, the path is never rejected.
    if (candidatePathSignature != Long.MIN_VALUE && lastFinishedPathSignature != Long.MIN_VALUE) {
        return candidatePathSignature == lastFinishedPathSignature
    }
    return false
}

/**
 * Any one known, equal pair among version, path signature and target signature counts as the same
 * source. Two unknown values never match each other.
 */
fun shouldReuseGenericStairTakeoverSource(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    candidateTargetSignature: Long,
    activePathVersion: Long,
    activePathSignature: Long,
    activeTargetSignature: Long
): Boolean {
    val versionMatches = candidatePathVersion != Long.MIN_VALUE && activePathVersion != Long.MIN_VALUE &&
        candidatePathVersion == activePathVersion
    val pathMatches = candidatePathSignature != Long.MIN_VALUE && activePathSignature != Long.MIN_VALUE &&
        candidatePathSignature == activePathSignature
    val targetMatches = candidateTargetSignature != Long.MIN_VALUE && activeTargetSignature != Long.MIN_VALUE &&
        candidateTargetSignature == activeTargetSignature
    return versionMatches || pathMatches || targetMatches
}

/**
 * Unlike the jump check below, either a matching known version or a matching known signature is
 * enough to reject on its own.
 */
fun shouldRejectGenericStairHoldBoundaryPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    blockedPathVersion: Long,
    blockedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    if (hasMatchingActiveSource) {
        return false
    }
    val versionBlocked = candidatePathVersion != Long.MIN_VALUE && blockedPathVersion != Long.MIN_VALUE &&
        candidatePathVersion == blockedPathVersion
    val signatureBlocked = candidatePathSignature != Long.MIN_VALUE && blockedPathSignature != Long.MIN_VALUE &&
        candidatePathSignature == blockedPathSignature
    return versionBlocked || signatureBlocked
}

/**
 * Rejects only on a known, equal path version; a matching active source always lets the path
 * through. When the version matches, an unknown signature on either side still rejects.
 */
fun shouldRejectGenericStairJumpPresentationPath(
    candidatePathVersion: Long,
    candidatePathSignature: Long,
    blockedPathVersion: Long,
    blockedPathSignature: Long,
    hasMatchingActiveSource: Boolean
): Boolean {
    if (hasMatchingActiveSource) {
        return false
    }
    val versionBlocked = candidatePathVersion != Long.MIN_VALUE && blockedPathVersion != Long.MIN_VALUE &&
        candidatePathVersion == blockedPathVersion
    if (!versionBlocked) {
        return false
    }
    // A matching version is enough unless both signatures are known and differ.
    val signatureKnown = candidatePathSignature != Long.MIN_VALUE && blockedPathSignature != Long.MIN_VALUE
    return !signatureKnown || candidatePathSignature == blockedPathSignature
}
