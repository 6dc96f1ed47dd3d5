/*
 * Keeps a list of listeners and delivers each published debug event to all of them, either on the
 * caller's thread or in a coroutine on the Default dispatcher. A listener that throws is logged
 * and skipped, so the rest still receive the event. The shared INSTANCE is created lazily on first
 * use, and other instances can still be constructed directly.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 默认调试事件总线实现
 */
class DefaultDebugEventBus : DebugEventBus {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DefaultDebugEventBus::class.java)
        val INSTANCE: DefaultDebugEventBus by lazy { DefaultDebugEventBus() }
    }

    /**
     * Copy-on-write lets delivery iterate a stable snapshot while other threads subscribe or
     * unsubscribe.
     */
    private val listeners = CopyOnWriteArrayList<DebugEventListener>()
    /**
     * SupervisorJob keeps one failed delivery coroutine from cancelling the scope and with it
     * later async publishes.
     */
    private val asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun subscribe(listener: DebugEventListener) {
        // A listener already in the list is not added again.
        if (listener !in listeners) {
            listeners.add(listener)
            logger.debug("Debug event listener subscribed, total: ${listeners.size}")
        }
    }

    override fun unsubscribe(listener: DebugEventListener) {
        if (listeners.remove(listener)) {
            logger.debug("Debug event listener unsubscribed, total: ${listeners.size}")
        }
    }

    override fun publish(event: DebugEvent) {
        // With no listeners nothing is done, and publishAsync also skips launching a coroutine.
        if (listeners.isEmpty()) return

        listeners.forEach { listener ->
            try {
                listener.onEvent(event)
            } catch (e: Exception) {
                logger.error("Error in debug event listener", e)
            }
        }
    }

    override fun publishAsync(event: DebugEvent) {
        if (listeners.isEmpty()) return

        // Each event gets its own coroutine, so two async events may reach a listener in either
        // order or at once, and the list is read when the coroutine runs, not at publish time.
        asyncScope.launch {
            listeners.forEach { listener ->
                try {
                    listener.onEvent(event)
                } catch (e: Exception) {
                    logger.error("Error in async debug event listener", e)
                }
            }
        }
    }

    override fun clear() {
        listeners.clear()
        logger.debug("All debug event listeners cleared")
    }

    override fun getSubscriberCount(): Int = listeners.size
}
