package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 距离曲线采样点
 * 记录动画在特定时间点的累积距离
 * 
 * @property time 动画时间
 * @property distance 累积距离
 */
data class DistanceSample(
    val time: Float,
    val distance: Float
)
