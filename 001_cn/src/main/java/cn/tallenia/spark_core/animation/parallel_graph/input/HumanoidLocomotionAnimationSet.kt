package cn.tallenia.spark_core.animation.parallel_graph.input

/**
 * 动画集索引。
 *
 * 序列动画槽位和逐帧曲线均以名称索引。
 *
 */
public data class HumanoidLocomotionAnimationSet(
    val slots: Map<String, String> = emptyMap(),
    val curves: Set<String> = emptySet(),
)
