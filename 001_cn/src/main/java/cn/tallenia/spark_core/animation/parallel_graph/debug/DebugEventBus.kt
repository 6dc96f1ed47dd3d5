package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 调试事件总线接口
 */
interface DebugEventBus {
    /**
     * 订阅调试事件
     */
    fun subscribe(listener: DebugEventListener)

    /**
     * 取消订阅
     */
    fun unsubscribe(listener: DebugEventListener)

    /**
     * 发布事件（同步）
     */
    fun publish(event: DebugEvent)

    /**
     * 发布事件（异步）
     */
    fun publishAsync(event: DebugEvent)

    /**
     * 清空所有订阅者
     */
    fun clear()

    /**
     * 获取订阅者数量
     */
    fun getSubscriberCount(): Int
}
