/*
 * Update mode handed to a memory store when a frame begins.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

enum class GraphUpdateMode {
    ADVANCE,
    REUSE,
}
