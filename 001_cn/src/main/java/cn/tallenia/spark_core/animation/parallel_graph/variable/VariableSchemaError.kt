/*
 * Records one schema problem with an optional source, a path and a message.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

data class VariableSchemaError(
    val source: String?,
    val path: String,
    val message: String
)
