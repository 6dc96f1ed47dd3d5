/*
 * Immutable bundle of prediction channel names, authority, local-preservation flag, timeout,
 * source and reason.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class PredictionChannelData(
    val channelNames: List<String> = emptyList(),
    val authority: String = "server",
    val preserveLocal: Boolean = false,
    val timeoutSeconds: Float = 0f,
    val source: String = "",
    val reason: String = ""
)
