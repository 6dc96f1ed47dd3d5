package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 工具执行结果
 *
 * @property success 是否成功
 * @property message 结果描述
 * @property data 结果数据（JSON 对象）
 */
@Serializable
data class ToolResult(
    val success: Boolean,
    val message: String,
    val data: JsonObject = JsonObject(emptyMap())
)
