package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 属性 Schema
 */
@Serializable
public data class PropertySchema(
    public val type: String,
    public val description: String? = null,
    @SerialName("default")
    public val defaultValue: JsonElement? = null
)
