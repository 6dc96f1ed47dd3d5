/*
 * Identifies a single state event only by its string id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

data class StateEventDefinition(
    val id: String
)
