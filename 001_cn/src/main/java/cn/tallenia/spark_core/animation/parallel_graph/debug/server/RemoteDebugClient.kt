package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData

/**
 * 远程调试客户端接口
 */
interface RemoteDebugClient {

    /**
     * 客户端唯一标识
     */
    val clientId: String

    /**
     * 订阅的图标识
     */
    val subscribedGraphId: String?

    /**
     * 发送文本消息
     */
    suspend fun sendMessage(message: String)

    /**
     * 发送调试数据帧
     */
    suspend fun sendFrame(frame: FrameDebugData)

    /**
     * 关闭连接
     */
    fun close(reason: String = "Server closed")
}
