/*
 * Implements DebugEventBus with empty bodies, so listeners are never stored and events are
 * dropped.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 空操作调试事件总线
 * 
 * 所有方法均为空操作
 */
object NoOpDebugEventBus : DebugEventBus {
    private var subscriberCount = 0

    override fun subscribe(listener: DebugEventListener) {}

    override fun unsubscribe(listener: DebugEventListener) {}

    override fun publish(event: DebugEvent) {}

    override fun publishAsync(event: DebugEvent) {}

    override fun clear() {}

    /**
     * Always 0, since nothing in this object changes subscriberCount.
     */
    override fun getSubscriberCount(): Int = subscriberCount
}
