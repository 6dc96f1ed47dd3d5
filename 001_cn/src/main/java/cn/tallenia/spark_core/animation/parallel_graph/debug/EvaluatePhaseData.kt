package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode

/**
 * Evaluate阶段数据
 */
data class EvaluatePhaseData(
    /** 每层执行数据 */
    val executionLayers: List<LayerExecutionData>,
    /** 节点输出数据 */
    val nodeOutputs: Map<String, NodeOutputSnapshot>,
    /** 最终姿态快照 */
    val finalPose: PoseDataSnapshot?,
    /** 最终根运动快照 */
    val rootMotion: RootMotionDataSnapshot?,
    /** 总耗时 */
    val duration: Long,
    /** 并行模式 */
    val parallelMode: ParallelismMode
)
