/*
 * Serializable report records: one write in a conflict, the filter a trace followed, and flattened
 * conflict and anomaly entries. In those entries severity, type and winner are plain strings.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/** One write taking part in a conflict. */
@Serializable
data class TaintWriter(
    val eventId: String,
    val module: String,
    val caller: String,
    val value: String?,
)

/** What a trace was asked to follow. */
@Serializable
data class TargetFilter(
    val classPattern: String,
    val methodPattern: String,
    val condition: String?,
)

/**
 * Severity is held as a string, not as the ConflictSeverity enum.
 */
@Serializable
data class ConflictReport(
    val tick: Int,
    val targetHash: String,
    val fieldName: String,
    val severity: String,
    val writers: List<WriterReport>,
    val winner: String,
    val description: String,
)

@Serializable
data class AnomalyReport(
    val type: String,
    val description: String,
    val suggestion: String,
)
