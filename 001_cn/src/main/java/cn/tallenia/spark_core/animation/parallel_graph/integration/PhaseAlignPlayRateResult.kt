package cn.tallenia.spark_core.animation.parallel_graph.integration

/**
 * 输出结果
 *
 * @property playRate 最终播放速率
 * @property reason 状态原因
 */
data class PhaseAlignPlayRateResult(
    val playRate: Float,
    val reason: String
)
