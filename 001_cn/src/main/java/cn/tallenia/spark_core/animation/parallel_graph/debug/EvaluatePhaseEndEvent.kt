package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * Evaluate阶段结束事件
 */
data class EvaluatePhaseEndEvent(
    override val timestamp: Long,
    override val graphId: String,
    override val entityId: Int,
    val frameId: Long,
    val finalPose: PoseDataSnapshot?,
    val rootMotion: RootMotionDataSnapshot?,
    val duration: Long
) : DebugEvent()
