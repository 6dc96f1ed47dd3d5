/*
 * Names one node port and its data type; a port is required unless set false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

data class PortSpecDto(
    val name: String,
    val data_type: String,
    val required: Boolean = true,
)
