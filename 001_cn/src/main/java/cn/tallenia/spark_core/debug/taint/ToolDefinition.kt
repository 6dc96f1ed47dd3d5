/*
 * Serializable description of a named tool: its text description and its list of parameters.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: List<ToolParam>
)
