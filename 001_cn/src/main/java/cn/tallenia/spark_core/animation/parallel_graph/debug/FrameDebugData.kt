package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 单帧调试数据
 */
data class FrameDebugData(
    /** 帧ID */
    val frameId: Long,
    /** 帧时间戳 */
    val timestamp: Long,
    /** 图ID */
    val graphId: String,
    /** 实体ID */
    val entityId: Int,
    /** 图上下文快照 */
    val graphContext: GraphContextSnapshot,
    /** Update阶段数据 */
    val updatePhase: UpdatePhaseData,
    /** Evaluate阶段数据 */
    val evaluatePhase: EvaluatePhaseData,
    /** 总性能数据 */
    val performance: PerformanceData
)
