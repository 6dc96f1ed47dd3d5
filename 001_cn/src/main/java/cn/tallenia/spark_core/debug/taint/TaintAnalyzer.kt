package cn.tallenia.spark_core.debug.taint

/**
 * Reads recorded events: per-tick timelines, conflicts (several modules writing the same target
 * and method in one tick), anomalies, and call/thread statistics.
 */
object TaintAnalyzer {
    /** Minimum back-and-forth value changes of one target and method that count as oscillation. */
    const val OSCILLATION_MIN_FLIPS = 3

    data class TickTimeline(
        val tick: Int,
        val events: List<TaintEvent>,
        val threadDistribution: Map<ThreadType, Int>,
        val conflicts: List<TaintConflict>,
    )

    /**
     * Conflicts are detected once over all events, so this call also marks overwritten events.
     */
    fun groupByTick(events: List<TaintEvent>): Map<Int, TickTimeline> {
        val conflicts = detectConflicts(events).groupBy { it.tick }
        /**
         * Ticks come out in ascending order.
         */
        return events.groupBy { it.tickCount }.toSortedMap().mapValues { (tick, tickEvents) ->
            val ordered = tickEvents.sortedBy { it.eventIndexInTick }
            TickTimeline(
                tick = tick,
                events = ordered,
                threadDistribution = ordered.groupingBy { it.threadType }.eachCount(),
                conflicts = conflicts[tick].orEmpty(),
            )
        }
    }

    /**
     * Within one tick, writes to the same target and method by more than one caller module
     * conflict; the last write wins and the earlier ones are marked overwritten by it. Severity is
     * HIGH when the writes come from different threads, MEDIUM when the values differ, else LOW.
     */
    fun detectConflicts(events: List<TaintEvent>): List<TaintConflict> =
        events.groupBy { Triple(it.tickCount, it.targetHash, it.methodName) }
            .filterValues { writes -> writes.map { it.callerModule }.distinct().size > 1 }
            .map { (key, writes) ->
                val ordered = writes.sortedBy { it.eventIndexInTick }
                // Only writes from more than one caller module count as conflicts. The last write
                // in tick order wins, and the earlier events are changed in place to point at it.
                val winner = ordered.last()
                ordered.dropLast(1).forEach {
                    it.isOverwritten = true
                    it.overwrittenBy = winner.eventId
                }
                // Checked in this order, so a cross-thread conflict is HIGH even when all the
                // values agree.
                val severity = when {
                    ordered.map { it.threadType }.distinct().size > 1 -> ConflictSeverity.HIGH
                    ordered.map { it.newValue }.distinct().size > 1 -> ConflictSeverity.MEDIUM
                    else -> ConflictSeverity.LOW
                }
                val writers = ordered.map { TaintWriter(it.eventId, it.callerModule, it.getShortCallPath(), it.newValue) }
                TaintConflict(key.first, key.second, key.third, writers, writers.last(), severity)
            }
            .sortedBy { it.tick }

    fun detectAnomalies(events: List<TaintEvent>): List<TaintAnomaly> {
        val anomalies = mutableListOf<TaintAnomaly>()
        // Grouped across all ticks, unlike conflicts, so writes from two threads in different
        // ticks still count.
        events.groupBy { it.targetHash to it.methodName }.forEach { (key, writes) ->
            val threads = writes.map { it.threadType }.distinct()
            if (threads.size > 1) {
                anomalies += TaintAnomaly(
                    type = AnomalyType.CROSS_THREAD_WRITE,
                    description = "${key.first}.${key.second} 被 ${threads.joinToString()} 线程写入",
                    relatedEvents = writes.map { it.eventId },
                    suggestion = "将写入统一到一个线程，或在写入处加同步",
                )
            }
            // Null values are dropped before counting, so a null between two equal values is not a
            // flip.
            val values = writes.sortedWith(compareBy({ it.tickCount }, { it.eventIndexInTick })).mapNotNull { it.newValue }
            // A flip is an A, B, A run. A B A B A has three flips and reaches the threshold. Fewer
            // than three values give none.
            val flips = values.windowed(3).count { (a, b, c) -> a == c && a != b }
            if (flips >= OSCILLATION_MIN_FLIPS) {
                anomalies += TaintAnomaly(
                    type = AnomalyType.VALUE_OSCILLATION,
                    description = "${key.first}.${key.second} 的值来回变化 $flips 次",
                    relatedEvents = writes.map { it.eventId },
                    suggestion = "检查是否有两个模块在交替覆写同一个值",
                )
            }
        }
        return anomalies
    }

    /** Short call paths by how often they occur, most frequent first. */
    fun getCallFrequency(events: List<TaintEvent>): Map<String, Int> =
        events.groupingBy { it.getShortCallPath() }.eachCount()
            .entries.sortedByDescending { it.value }
            .associateTo(LinkedHashMap()) { it.key to it.value }

    /**
     * Keyed by enum name. Thread types with no events are absent, not zero.
     */
    fun getThreadDistribution(events: List<TaintEvent>): Map<String, Int> =
        events.groupingBy { it.threadType.name }.eachCount()
}
