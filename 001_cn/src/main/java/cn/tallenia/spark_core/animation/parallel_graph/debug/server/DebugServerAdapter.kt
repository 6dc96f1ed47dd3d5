package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEventListener
import kotlinx.serialization.Serializable

/**
 * Debug Server 适配器接口
 */
interface DebugServerAdapter {
    /**
     * 启动 Debug Server
     */
    fun start(config: DebugServerConfig)

    /**
     * 停止 Debug Server
     */
    fun stop()

    /**
     * 检查服务器是否正在运行
     */
    val isRunning: Boolean

    /**
     * 获取服务器端口号
     */
    val port: Int?

    /**
     * 获取已连接客户端数量
     */
    val connectedClients: Int

    /**
     * 注册帧数据监听器
     */
    fun registerFrameListener(listener: DebugEventListener)

    /**
     * 取消注册帧数据监听器
     */
    fun unregisterFrameListener(listener: DebugEventListener)

    /**
     * 获取服务器信息
     */
    fun getServerInfo(): ServerInfo

    /**
     * 服务器信息数据类
     */
    @Serializable
    data class ServerInfo(
        val isRunning: Boolean,
        val port: Int?,
        val connectedClients: Int,
        val totalFramesSent: Long,
        val uptime: Long
    )
}
