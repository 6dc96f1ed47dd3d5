package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

/**
 * Prompts 能力声明
 *
 * Prompts 能力表示服务器支持提供提示模板。提示模板是预定义的提示结构，
 * 可以帮助客户端更有效地与服务器交互。
 *
 * @property listChanged 是否支持提示列表变更通知
 *   - false: 服务器提供的提示列表固定不变
 *   - true: 服务器支持提示列表变更时发送通知
 */
@Serializable
public data class PromptsCapability(
    /**
     * 是否支持提示列表变更通知
     *
     * 默认为 false，表示服务器不会动态更改可用提示列表。
     */
    val listChanged: Boolean = false
)
