package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// --- Tools ---

@Serializable
data class CallToolParams(
    val name: String,
    val arguments: JsonObject? = null,
)
