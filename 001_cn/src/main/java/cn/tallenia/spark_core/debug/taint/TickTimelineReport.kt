/*
 * Serializable record of one tick: its event count, thread names, a conflict flag and the
 * per-event reports.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class TickTimelineReport(
    val tick: Int,
    val eventCount: Int,
    val threads: List<String>,
    val hasConflict: Boolean,
    val events: List<EventReport>
)
