/*
 * Turns a received server anchor into a local playback target with project, and then compares a
 * target of that type with local playback state in correct. correct chooses one of three outcomes:
 * leave playback alone, jump hard to the target, or take a partial smooth step toward it. Both
 * methods flatten a position and a repetition index into a single total time through totalTime, do
 * all arithmetic on that scalar, and split the result back apart with targetFromTotal. The object
 * keeps no state between calls. Callers carry the returned position, cycle and loop cycle forward
 * themselves.
 */
package cn.velvatec.action.runtime

import kotlin.math.floor

/**
 * Projects an authoritative server playback anchor onto the local clock and smoothly corrects
 * local playback toward it.
 * The projection uses the sampled server game-time and the local monotonic time at which the
 * anchor was received. It does not remove network transport latency.
 *
 * `cycle` counts traversals while `loopCycle` counts clip repetitions; their difference is kept
 * as a traversal offset so that a new traversal never reuses an earlier completed one.
 */
internal object ActionPlaybackClockSynchronizer {
    /**
     * Seconds per game tick, at twenty ticks per second; tick differences in game time are scaled
     * by this.
     */
    private const val TICK_SECONDS = 1.0 / 20.0
    /**
     * Total-time errors of at most this size produce no correction.
     */
    private const val DEAD_ZONE_SECONDS = 0.004
    /**
     * An error at or above this size forces a hard rebase, unless backward recovery is allowed.
     */
    private const val HARD_REBASE_SECONDS = 0.08
    /**
     * Time constant for smooth recovery: each frame's step fraction is the frame delta divided by
     * this, and backward recovery slows advance by the error divided by this.
     */
    private const val SMOOTH_RECOVERY_SECONDS = 0.12
    /**
     * Five ticks (0.25 s) of backward drift may be absorbed without rewinding, even across a new
     * session or a changed loop cycle.
     */
    private const val MAX_MONOTONIC_BACKWARD_DRIFT_SECONDS = TICK_SECONDS * 5.0

    fun project(
        received: ReceivedActionPlaybackClockAnchor,
        nowNanoTime: Long
    ): ActionPlaybackClockTarget {
        val anchor = received.anchor
        if (anchor.status != ActionPlaybackStatus.PLAYING) {
            return ActionPlaybackClockTarget(anchor.position, anchor.cycle, anchor.status, anchor.playRate, anchor.loopCycle)
        }
        // Clamped at zero so that a client game time behind the server sample never moves playback
        // backward; a 2-tick gap gives 0.1 s.
        val networkTickDelay = (received.receivedClientGameTime - anchor.serverGameTime).coerceAtLeast(0L) * TICK_SECONDS
        // Nanoseconds since receipt, converted to seconds; an earlier now value adds nothing.
        val elapsedAfterReceiptSeconds = (nowNanoTime - received.receivedNanoTime).coerceAtLeast(0L) / 1_000_000_000.0
        // Real time becomes clip time through the play rate, so 0.15 s at rate 2.0 advances the
        // clip by 0.3 s.
        val authoredAgeSeconds = (networkTickDelay + elapsedAfterReceiptSeconds) * anchor.playRate
        val projectedTotalTime = totalTime(anchor.position, anchor.loopCycle, anchor.animationLength, anchor.mode) + authoredAgeSeconds
        // Passing the anchor's cycle minus loopCycle keeps the traversal count ahead of the
        // repetition count by the same amount after re-splitting.
        return targetFromTotal(
            totalTime = projectedTotalTime,
            animationLength = anchor.animationLength,
            mode = anchor.mode,
            status = anchor.status,
            playRate = anchor.playRate,
            traversalOffset = anchor.cycle - anchor.loopCycle
        )
    }

    /**
     * Checks run in a fixed order: hold a finished local state, then hard rebase, then the dead
     * zone, then a smooth step. The minimum position and loop cycle form a floor that applies only
     * to backward recovery.
     */
    fun correct(
        localPosition: Double,
        localCycle: Long,
        localStatus: ActionPlaybackStatus,
        target: ActionPlaybackClockTarget,
        animationLength: Double,
        mode: ActionPlaybackMode,
        deltaSeconds: Double,
        newSession: Boolean,
        forceRebase: Boolean = false,
        minimumPosition: Double = localPosition,
        minimumCycle: Long = localCycle,
        localLoopCycle: Long = localCycle,
        minimumLoopCycle: Long = minimumCycle
    ): ActionPlaybackClockCorrection {
        val localTotalTime = totalTime(localPosition, localLoopCycle, animationLength, mode)
        val targetTotalTime = totalTime(target.position, target.loopCycle, animationLength, mode)
        // Capped at the local total, so the guard can only limit how far a backward step falls and
        // can never push playback forward.
        val guardTotalTime = totalTime(minimumPosition, minimumLoopCycle, animationLength, mode).coerceAtMost(localTotalTime)
        // A positive error means local playback lags the target.
        val error = targetTotalTime - localTotalTime
        val localTerminal = localStatus == ActionPlaybackStatus.COMPLETED || localStatus == ActionPlaybackStatus.INTERRUPTED
        val targetTerminal = target.status == ActionPlaybackStatus.COMPLETED || target.status == ActionPlaybackStatus.INTERRUPTED
        // A completed or interrupted local action is not revived by a still-playing target from
        // the same or an earlier traversal, unless this is a new session or a rebase is forced.
        if (!newSession && !forceRebase && target.cycle <= localCycle && localTerminal && !targetTerminal) {
            return ActionPlaybackClockCorrection(localPosition, localCycle, localStatus, target.playRate, ActionPlaybackClockCorrectionMode.NONE, error, loopCycle = localLoopCycle)
        }
        val statusChanged = localStatus != target.status
        // Backward drift is absorbed by slowing down instead of rewinding when both sides are
        // playing and either the loop cycle matches outside a new session or the drift is at most
        // 0.25 s.
        val canRecoverBackwardWithoutRewind = localStatus == ActionPlaybackStatus.PLAYING && target.status == ActionPlaybackStatus.PLAYING && error < 0.0 &&
            ((!newSession && target.loopCycle == localLoopCycle) || kotlin.math.abs(error) <= MAX_MONOTONIC_BACKWARD_DRIFT_SECONDS)
        // A forward error of 0.1 s exceeds 0.08 s and rebases hard, while a backward 0.1 s error
        // on the same loop cycle does not.
        val mustRebase = forceRebase || statusChanged || target.status != ActionPlaybackStatus.PLAYING ||
            (!canRecoverBackwardWithoutRewind && (newSession || kotlin.math.abs(error) >= HARD_REBASE_SECONDS))
        if (mustRebase) {
            return ActionPlaybackClockCorrection(target.position, target.cycle, target.status, target.playRate, ActionPlaybackClockCorrectionMode.HARD, error, loopCycle = target.loopCycle)
        }
        // Past the rebase check both statuses are PLAYING, so small errors keep the local position
        // and cycle.
        if (kotlin.math.abs(error) <= DEAD_ZONE_SECONDS) {
            return ActionPlaybackClockCorrection(localPosition, localCycle, target.status, target.playRate, ActionPlaybackClockCorrectionMode.NONE, error, loopCycle = localLoopCycle)
        }
        // A non-finite or non-positive delta becomes zero, which still yields the 0.05 minimum
        // step.
        val safeDelta = if (deltaSeconds.isFinite() && deltaSeconds > 0.0) deltaSeconds else 0.0
        // A 1/60 s delta gives about 0.139, so a 0.02 s lag closes by about 0.0028 s this frame.
        val recoveryFraction = (safeDelta / SMOOTH_RECOVERY_SECONDS).coerceIn(0.05, 0.5)
        val correctedTotalTime = localTotalTime + error * recoveryFraction
        val finalTotalTime = if (canRecoverBackwardWithoutRewind) kotlin.math.max(correctedTotalTime, guardTotalTime) else correctedTotalTime
        // The advance scale is 1.0 normally; for backward recovery it shrinks linearly, so an
        // error of -0.06 s gives 0.5 and -0.12 s or beyond gives 0.
        val advanceScale = if (canRecoverBackwardWithoutRewind) (1.0 - kotlin.math.abs(error) / SMOOTH_RECOVERY_SECONDS).coerceIn(0.0, 1.0) else 1.0
        val corrected = targetFromTotal(
            totalTime = finalTotalTime,
            animationLength = animationLength,
            mode = mode,
            status = target.status,
            playRate = target.playRate,
            traversalOffset = target.cycle - target.loopCycle
        )
        return ActionPlaybackClockCorrection(corrected.position, corrected.cycle, corrected.status, corrected.playRate, ActionPlaybackClockCorrectionMode.SMOOTH, error, advanceScale, corrected.loopCycle)
    }

    /**
     * Invalid lengths fall back to 1.0, while non-finite or negative totals and negative offsets
     * fall back to 0.
     */
    private fun targetFromTotal(
        totalTime: Double,
        animationLength: Double,
        mode: ActionPlaybackMode,
        status: ActionPlaybackStatus,
        playRate: Double,
        traversalOffset: Long
    ): ActionPlaybackClockTarget {
        val safeAnimationLength = if (animationLength.isFinite() && animationLength > 0.0) animationLength else 1.0
        val safeTotal = if (totalTime.isFinite()) totalTime.coerceAtLeast(0.0) else 0.0
        val safeTraversalOffset = traversalOffset.coerceAtLeast(0L)
        if (mode == ActionPlaybackMode.ONCE) {
            // ONCE clips clamp to the clip end and report loop cycle 0, with the cycle equal to
            // the offset.
            return ActionPlaybackClockTarget(safeTotal.coerceAtMost(safeAnimationLength), safeTraversalOffset, status, playRate, 0L)
        }
        // A total of 5.5 with length 2.0 gives loop cycle 2 and position 1.5; with offset 3 the
        // cycle is 5.
        val loopCycle = floor(safeTotal / safeAnimationLength).toLong().coerceAtLeast(0L)
        val wrappedPosition = (safeTotal - loopCycle * safeAnimationLength).coerceIn(0.0, safeAnimationLength)
        return ActionPlaybackClockTarget(wrappedPosition, safeTraversalOffset + loopCycle, status, playRate, loopCycle)
    }

    /**
     * This is the inverse of the split: loopCycle times length plus a position clamped into the
     * clip, so loop cycle 2 at position 1.5 with length 2.0 gives 5.5. ONCE ignores loopCycle.
     */
    private fun totalTime(position: Double, loopCycle: Long, animationLength: Double, mode: ActionPlaybackMode): Double {
        val safeAnimationLength = if (animationLength.isFinite() && animationLength > 0.0) animationLength else 1.0
        val safePosition = if (position.isFinite()) position.coerceIn(0.0, safeAnimationLength) else 0.0
        if (mode == ActionPlaybackMode.ONCE) return safePosition
        return loopCycle.coerceAtLeast(0L) * safeAnimationLength + safePosition
    }
}
