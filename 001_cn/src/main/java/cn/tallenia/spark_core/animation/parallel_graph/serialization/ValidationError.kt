package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.DataType

/**
 * 校验错误。
 *
 * @property type 错误类型
 * @property message 错误消息
 * @property nodeId 相关节点ID（可选）
 * @property portName 相关引脚名（可选）
 * @property boneName 相关骨骼名（可选）
 * @property expectedType 期望类型（用于类型不匹配）
 * @property actualType 实际类型（用于类型不匹配）
 * @property suggestion 修复建议
 */
data class ValidationError(
    val type: ErrorType,
    val message: String,
    val nodeId: String? = null,
    val portName: String? = null,
    val boneName: String? = null,
    val expectedType: DataType? = null,
    val actualType: DataType? = null,
    val suggestion: String? = null
)
