package cn.velvatec.action.graph.data

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput

/** Pose sample identified by its playback instance id. */
data class ActionPoseSample(
    val playbackInstanceId: String,
    val output: NodeOutput,
)
