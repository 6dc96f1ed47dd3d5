package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 更新阶段数据
 */
data class UpdatePhaseData(
    /** 活跃节点列表 */
    val activeNodes: List<String>,
    
    /** 每个节点的权重 */
    val nodeWeights: Map<String, Float>,
    
    /** 节点状态快照 */
    val nodeStates: Map<String, NodeStateData>,
    
    /** 图更新总耗时 */
    val duration: Long
)
