package cn.velvatec.state_tree.runtime

import java.util.LinkedHashMap
import java.util.UUID

/** Timers on the state tree timeline (ms); a blocking delay holds the tree's progress until it ends. */
class StateTreeDelayManager {
    /**
     * endMs is absolute. A logical id groups delays, so they can be cancelled together.
     */
    private class Delay(val endMs: Long, val callback: (() -> Unit)?, val blocking: Boolean, val logicalId: String?)

    private val delays = LinkedHashMap<String, Delay>()

    /**
     * Starts a delay and returns its id. With [replaceLogical], a running delay with the same logical id is
     * cancelled first.
     */
    @Synchronized
    fun startDelay(
        durationMs: Long,
        callback: (() -> Unit)?,
        nowMs: Long,
        blocking: Boolean,
        logicalId: String? = null,
        replaceLogical: Boolean = false,
    ): String {
        /**
         * The lock is reentrant, so cancelling inside startDelay is fine.
         */
        if (replaceLogical && logicalId != null) cancelLogicalDelay(logicalId)
        val id = UUID.randomUUID().toString()
        /**
         * Negative durations count as zero: at nowMs 1000, -5 ms ends at 1000, due on the next
         * update.
         */
        delays[id] = Delay(nowMs + durationMs.coerceAtLeast(0L), callback, blocking, logicalId)
        return id
    }

    /** Ends the delays whose time has come, runs their callbacks, and returns how many ended. */
    fun updateDelays(nowMs: Long): Int {
        val due = synchronized(this) {
            // An end equal to nowMs counts as due.
            val ended = delays.filterValues { it.endMs <= nowMs }
            ended.keys.forEach { delays.remove(it) }
            ended.values.toList()
        }
        // Callbacks run outside the lock, so they may start or cancel delays. Delays they start
        // wait for a later update.
        due.forEach { it.callback?.invoke() }
        return due.size
    }

    @Synchronized fun cancelDelay(delayId: String): Boolean = delays.remove(delayId) != null

    @Synchronized
    fun cancelLogicalDelay(logicalId: String): Int {
        val ids = delays.filterValues { it.logicalId == logicalId }.keys.toList()
        ids.forEach { delays.remove(it) }
        return ids.size
    }

    /**
     * Any blocking delay holds progress, however far off its end is.
     */
    @Synchronized fun hasBlockingDelays(): Boolean = delays.values.any { it.blocking }
    @Synchronized fun hasActiveDelays(): Boolean = delays.isNotEmpty()
    @Synchronized fun getActiveDelayCount(): Int = delays.size
    @Synchronized fun clearAllDelays() = delays.clear()
}
