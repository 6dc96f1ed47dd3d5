/*
 * Pairs a resolved ModelIndex, null when unresolved, with an optional error message.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.model.ModelIndex

internal data class ClipSourceModelResolution(
    val modelIndex: ModelIndex?,
    val error: String? = null,
)
