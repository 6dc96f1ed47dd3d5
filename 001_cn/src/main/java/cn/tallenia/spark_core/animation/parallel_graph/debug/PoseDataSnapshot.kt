package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 姿态数据快照
 */
data class PoseDataSnapshot(
    val boneTransforms: Map<String, BoneTransformSnapshot>,
    val poseSpace: String
)
