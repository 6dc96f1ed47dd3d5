package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 异常
 */
@Serializable
data class TaintAnomaly(
    val type: AnomalyType,
    val description: String,
    val relatedEvents: List<String>,
    val suggestion: String
)
