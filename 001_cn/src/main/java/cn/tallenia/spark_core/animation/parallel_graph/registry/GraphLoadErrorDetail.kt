/*
 * One validation problem in a failed load; node id and suggestion may be null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

data class GraphLoadErrorDetail(
    val type: String,
    val message: String,
    val nodeId: String? = null,
    val suggestion: String? = null
)
