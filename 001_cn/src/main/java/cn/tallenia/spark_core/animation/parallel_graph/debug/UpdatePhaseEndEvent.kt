package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 更新阶段结束事件
 *
 * @property nodeWeights 每个节点的最终权重（节点ID -> 权重）
 * @property duration 阶段耗时
 */
data class UpdatePhaseEndEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val frameId: Long,
    val activeNodes: List<String>,
    val nodeWeights: Map<String, Float>,
    val duration: Long
) : DebugEvent()
