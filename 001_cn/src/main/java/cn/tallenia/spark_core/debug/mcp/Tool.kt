/*
 * Serializable record pairing a named, described tool with the JSON schema its input follows.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

@Serializable
data class Tool(
    val name: String,
    val description: String,
    val inputSchema: JsonSchema
)
