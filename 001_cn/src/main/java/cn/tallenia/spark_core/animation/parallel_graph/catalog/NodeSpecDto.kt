/*
 * Describes one node kind: its ports, default parameters as a Gson JsonObject, required parameter
 * names and aliases, and flags that default to false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonObject

data class NodeSpecDto(
    val implId: String,
    val type: String,
    val input_ports: List<PortSpecDto>,
    val output_ports: List<PortSpecDto>,
    val default_params: JsonObject,
    val required_params: List<String> = emptyList(),
    val param_aliases: Map<String, String> = emptyMap(),
    val legacy: Boolean = false,
    val authoring_only: Boolean = false,
)
