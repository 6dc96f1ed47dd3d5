/*
 * Tracks a playback position inside an animation of fixed positive length and turns elapsed time
 * into time segments. In ONCE mode the position stops at the end and the advance reports
 * completion. In any other mode advance wraps to zero at the end, emitting one segment per cycle
 * and incrementing cycle and loopCycle. seek, jump, synchronize and restart set the position
 * directly, and jump counts a backward move as a new cycle.
 */
package cn.velvatec.action.runtime

import kotlin.math.min

class ActionTimeline(
    val animationLength: Double,
    val mode: ActionPlaybackMode,
) {
    var position: Double = 0.0
        private set
    /**
     * cycle counts wraps and backward jumps, while loopCycle counts only wraps, so loopCycle never
     * exceeds cycle.
     */
    var cycle: Long = 0
        private set
    var loopCycle: Long = 0
        private set

    init {
        require(animationLength.isFinite() && animationLength > 0.0) {
            "动画长度必须大于零。"
        }
    }

    fun advance(playbackSeconds: Double): ActionTimelineAdvance {
        require(playbackSeconds.isFinite() && playbackSeconds >= 0.0) {
            "推进时间无效。"
        }
        // A near-zero step yields no segments and never reports completion, even at the end in
        // ONCE mode.
        if (playbackSeconds <= TIME_EPSILON) {
            return ActionTimelineAdvance(emptyList(), completed = false)
        }

        if (mode == ActionPlaybackMode.ONCE) {
            // Already at the end: snap exactly to the length and report completion without an
            // empty segment.
            if (position >= animationLength - TIME_EPSILON) {
                position = animationLength
                return ActionTimelineAdvance(emptyList(), completed = true)
            }
            val from = position
            position = min(animationLength, position + playbackSeconds)
            return ActionTimelineAdvance(
                listOf(ActionTimelineSegment(from, position, cycle, endsCycle = false)),
                completed = position >= animationLength - TIME_EPSILON,
            )
        }

        // Looping: split the elapsed time into one segment per cycle, wrapping to the start at the end.
        val segments = ArrayList<ActionTimelineSegment>()
        var remaining = playbackSeconds
        // Example with length 1.0, position 0.8 and an advance of 1.5: segments [0.8,1.0] and
        // [0,1.0] both end their cycle, then [0,0.3], leaving cycle two higher.
        while (remaining > TIME_EPSILON) {
            val available = animationLength - position
            // A position left at the end, for example by advanceWithinCycle or seek in ONCE mode,
            // wraps before any segment is emitted.
            if (available <= TIME_EPSILON) {
                position = 0.0
                cycle++
                loopCycle++
                continue
            }
            val step = min(remaining, available)
            val from = position
            // Within epsilon of the end counts as reaching it, so float drift cannot leave a
            // sliver segment.
            val reachesEnd = step >= available - TIME_EPSILON
            val to = if (reachesEnd) animationLength else position + step
            segments += ActionTimelineSegment(from, to, cycle, endsCycle = reachesEnd)
            remaining = (remaining - step).coerceAtLeast(0.0)
            if (reachesEnd) {
                position = 0.0
                cycle++
                loopCycle++
            } else {
                position = to
            }
        }
        return ActionTimelineAdvance(segments, completed = false)
    }

    fun advanceWithinCycle(playbackSeconds: Double): ActionTimelineSegment? {
        require(playbackSeconds.isFinite() && playbackSeconds >= 0.0) {
            "推进时间无效。"
        }
        // Never wraps; at the end of the cycle it returns null and leaves wrapping to advance.
        val step = min(playbackSeconds, animationLength - position)
        if (step <= TIME_EPSILON) {
            return null
        }
        val from = position
        position += step
        return ActionTimelineSegment(from, position, cycle, endsCycle = false)
    }

    fun seek(target: Double) {
        require(target.isFinite()) {
            "跳转时间无效。"
        }
        val clamped = target.coerceIn(0.0, animationLength)
        // In LOOP mode the end is the start of the next cycle, so it maps to 0.
        position = if (mode == ActionPlaybackMode.LOOP && clamped >= animationLength - TIME_EPSILON) {
            0.0
        } else {
            clamped
        }
    }

    fun jump(target: Double) {
        val previous = position
        seek(target)
        // A backward jump starts a new cycle.
        if (target < previous - TIME_EPSILON) {
            cycle++
        }
    }

    fun synchronize(target: Double, targetCycle: Long, targetLoopCycle: Long) {
        seek(target)
        cycle = targetCycle.coerceAtLeast(0)
        // Keeps loopCycle no greater than cycle.
        loopCycle = targetLoopCycle.coerceAtLeast(0).coerceAtMost(cycle)
    }

    fun restart() {
        position = 0.0
        cycle = 0
        loopCycle = 0
    }

    private companion object {
        const val TIME_EPSILON = 1.0e-9
    }
}
