package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.origin.Loop

private const val LEGACY_ORIGIN_NOTIFY_NAME = "fromOrigin"

// Only finite, non-negative times are accepted; otherwise fall back.
internal fun AnimNotifyPlayerSnapshot.safeRawTime(): Float {
    return rawTime.takeIf { it.isFinite() && it >= 0f }
        ?: sampleTime.takeIf { it.isFinite() && it >= 0f }
        ?: 0f
}

/**
 * A valid sampleTime wins; otherwise it is derived from the raw time. Looping wraps it, e.g. raw
 * 5.5 with length 2 gives 1.5; otherwise it is clamped to [0, length].
 */
internal fun AnimNotifyPlayerSnapshot.safeSampleTime(length: Float): Float {
    sampleTime.takeIf { it.isFinite() && it >= 0f }?.let { return it }
    if (length <= 0f) return 0f
    if (loop == Loop.TRUE) {
        val wrapped = safeRawTime() % length
        return if (wrapped < 0f) wrapped + length else wrapped
    }
    return safeRawTime().coerceIn(0f, length)
}

fun AnimNotify.isPointNotify(): Boolean = when (this) {
    is AnimNotify.Point -> true
    is AnimNotify.GameplayEventPoint -> true
    else -> false
}

fun AnimNotify.pointNotifyTime(): Float? = when (this) {
    is AnimNotify.Point -> time
    is AnimNotify.GameplayEventPoint -> time
    else -> null
}

fun AnimNotify.isStateNotify(): Boolean = stateNotifyStart() != null && stateNotifyEnd() != null

/**
 * Legacy origin notifies and the IK-lock and root-motion warp kinds never go to the server event
 * bus.
 */
internal fun AnimNotify.isServerEventBusNotify(): Boolean =
    notifyName != LEGACY_ORIGIN_NOTIFY_NAME &&
        this !is AnimNotify.IkLockState &&
        this !is AnimNotify.RootMotionWarp &&
        this !is AnimNotify.RootMotionSkewWarp

internal fun AnimNotify.dispatchesServerPhase(phase: AnimNotifyPhase): Boolean {
    // Only TICK is filtered: tick phases reach the server just for ParticleEffectState.
    return phase != AnimNotifyPhase.TICK || notifyType == "ParticleEffectState"
}

fun AnimNotify.stateNotifyStart(): Float? = when (this) {
    is AnimNotify.State -> start
    is AnimNotify.IkLockState -> start
    is AnimNotify.RootMotionWarp -> start
    is AnimNotify.RootMotionSkewWarp -> start
    else -> null
}

fun AnimNotify.stateNotifyEnd(): Float? = when (this) {
    is AnimNotify.State -> end
    is AnimNotify.IkLockState -> end
    is AnimNotify.RootMotionWarp -> end
    is AnimNotify.RootMotionSkewWarp -> end
    else -> null
}
