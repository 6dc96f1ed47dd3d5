/*
 * One failed graph load; the pack id may be null and details default to empty.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

data class GraphLoadError(
    val graphId: String,
    val packId: String?,
    val errorType: String,
    val message: String,
    val details: List<GraphLoadErrorDetail> = emptyList()
)
