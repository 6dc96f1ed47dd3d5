/*
 * Immutable request to change an entity's height, either by a delta or toward an optional absolute
 * target.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class EntityHeightCommandData(
    val heightDelta: Double = 0.0,
    val targetHeight: Double? = null,
    val keepTop: Boolean = true,
    val smoothSeconds: Double = 0.0,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
