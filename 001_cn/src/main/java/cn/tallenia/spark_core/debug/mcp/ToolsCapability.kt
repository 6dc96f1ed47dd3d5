/*
 * Serializable tools capability whose listChanged flag defaults to false when absent from decoded
 * input.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolsCapability(
    val listChanged: Boolean = false
)
