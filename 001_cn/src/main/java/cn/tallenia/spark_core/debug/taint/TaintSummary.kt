/*
 * An immutable record of aggregate counts and distributions from a taint trace, which
 * kotlinx.serialization can encode.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class TaintSummary(
    val totalEvents: Int,
    val totalTicks: Int,
    val eventsPerTick: Double,
    val uniqueTargets: Int,
    val uniqueCallers: List<String>,
    val callFrequency: Map<String, Int>,
    val threadDistribution: Map<String, Int>,
    val conflictCount: Int,
    val anomalyCount: Int
)
