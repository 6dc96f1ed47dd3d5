package cn.tallenia.spark_core.animation.parallel_graph.debug

/** 节点输出值快照 */
data class NodeOutputSnapshot(
    val nodeId: String,
    val pose: PoseDataSnapshot?,
    val rootMotion: RootMotionDataSnapshot?
)
