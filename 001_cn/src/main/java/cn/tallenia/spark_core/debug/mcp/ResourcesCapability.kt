package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.Serializable

/**
 * Resources 能力声明
 *
 * Resources 能力表示服务器支持通过 URI 暴露资源给客户端。
 * 资源可以是静态内容或动态生成的内容，客户端可以列出和读取这些资源。
 *
 * @property subscribe 是否支持资源订阅
 *   - false: 客户端只能主动读取资源，无法订阅资源变更
 *   - true: 客户端可以订阅资源，在资源变更时收到通知
 *
 * @property listChanged 是否支持资源列表变更通知
 *   - false: 服务器提供的资源列表固定不变
 *   - true: 服务器支持资源列表变更时发送通知
 */
@Serializable
public data class ResourcesCapability(
    /**
     * 是否支持资源订阅
     *
     * 默认为 false，表示服务器不支持资源订阅功能。
     */
    val subscribe: Boolean = false,

    /**
     * 是否支持资源列表变更通知
     *
     * 默认为 false，表示服务器不会动态更改可用资源列表。
     */
    val listChanged: Boolean = false
)
