/*
 * Holds a play rate request with scope, source, priority and reason; by default the rate is 1,
 * with bounds 0 to positive infinity.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class PlayRateCommandData(
    val scope: String = "",
    val playRate: Float = 1f,
    val min: Float = 0f,
    val max: Float = Float.POSITIVE_INFINITY,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
