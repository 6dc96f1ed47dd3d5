package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 跟踪报告数据类
 * 支持序列化/反序列化
 */
@Serializable
data class TaintReport(
    val traceId: String,
    val exportTime: String,
    val durationMs: Double,
    val durationTicks: Int,
    val targetFilter: TargetFilter,
    val summary: TaintSummary,
    val conflicts: List<ConflictReport>,
    val anomalies: List<AnomalyReport>,
    val tickTimelines: Map<Int, TickTimelineReport>,
    val analysisHints: List<String>
)
