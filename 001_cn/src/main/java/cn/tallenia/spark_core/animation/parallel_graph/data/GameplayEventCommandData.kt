/*
 * Immutable gameplay event command carrying a tag and an untyped payload map, with prediction
 * defaulting to "server".
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class GameplayEventCommandData(
    val tag: String = "",
    val payload: Map<String, Any?> = emptyMap(),
    val prediction: String = "server",
    val source: String = "",
    val reason: String = ""
)
