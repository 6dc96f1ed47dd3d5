/*
 * Pairs a typed payload with a string key as a plain value type.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

internal data class LegIkTypedCommand<T : Any>(
    val payload: T,
    val key: String
)
