/*
 * Holds a list of tools and an optional cursor for the next page.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

/**
 * A missing nextCursor field decodes to null, its default.
 */
@Serializable
data class ListToolsResult(
    val tools: List<Tool>,
    val nextCursor: String? = null
)
