/*
 * Holds a tool call's output content and whether the call failed; isError defaults to false when
 * input omits it.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

@Serializable
data class CallToolResult(
    val content: List<Content>,
    val isError: Boolean = false,
)
