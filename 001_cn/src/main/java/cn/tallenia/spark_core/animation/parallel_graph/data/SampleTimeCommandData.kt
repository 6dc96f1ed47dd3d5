package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 采样时间覆盖指令：按时间或相位指定某个作用域的采样位置。
 */
data class SampleTimeCommandData(
    val scope: String = "",
    val sampleTime: Float? = null,
    val phase: Float? = null,
    val blendAlpha: Float = 1f,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
