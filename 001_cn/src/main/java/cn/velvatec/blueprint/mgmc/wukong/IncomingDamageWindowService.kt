/*
 * Sorts a hit by the time elapsed since a start time into the perfect window, the wider grace
 * window, or outside both.
 */
package cn.velvatec.blueprint.mgmc.wukong

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object IncomingDamageWindowService {

    data class WindowDecision(
        @JvmField val inWindow: Boolean,
        @JvmField val perfect: Boolean,
        @JvmField val elapsedMs: Long,
    )

    @JvmStatic
    fun judgeWindow(startMs: Long, nowMs: Long, perfectWindowMs: Long, graceWindowMs: Long): WindowDecision {
        /**
         * A start time of zero or less means no window; a clock that reads earlier than the start
         * is also treated as outside, with an elapsed time of 0.
         */
        if (startMs <= 0L || nowMs < startMs) {
            return WindowDecision(false, false, 0L)
        }

        val elapsedMs = nowMs - startMs
        val perfectMax = perfectWindowMs.coerceAtLeast(0L)
        /**
         * The grace limit is raised to at least the perfect limit, so perfect always implies
         * inWindow. For example, perfect 200 and grace 100 give a grace limit of 200.
         */
        val graceMax = graceWindowMs.coerceAtLeast(perfectMax)

        return WindowDecision(
            inWindow = elapsedMs <= graceMax,
            perfect = elapsedMs <= perfectMax,
            elapsedMs = elapsedMs,
        )
    }
}
