/*
 * Holds one shared list of notify listeners and calls each of them, in registration order, for
 * every dispatched event.
 */
package cn.tallenia.spark_core.animation.anim

import java.util.concurrent.CopyOnWriteArrayList

object AnimNotifyEventBus {

    private val listeners = CopyOnWriteArrayList<(AnimNotifyDispatchEvent) -> Unit>()

    @JvmStatic
    fun addListener(listener: (AnimNotifyDispatchEvent) -> Unit): AutoCloseable {
        listeners.add(listener)
        // Closing the handle removes this listener. Iteration works on a snapshot, so removing a
        // listener during a dispatch is allowed.
        return AutoCloseable { listeners.remove(listener) }
    }

    @JvmStatic
    fun dispatch(event: AnimNotifyDispatchEvent) {
        listeners.forEach { it(event) }
    }
}
