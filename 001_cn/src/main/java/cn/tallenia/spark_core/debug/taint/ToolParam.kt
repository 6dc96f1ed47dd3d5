package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 工具参数定义
 *
 * @property name 参数名
 * @property type 参数类型
 * @property description 参数描述
 * @property required 是否必填
 */
@Serializable
data class ToolParam(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = true
)
