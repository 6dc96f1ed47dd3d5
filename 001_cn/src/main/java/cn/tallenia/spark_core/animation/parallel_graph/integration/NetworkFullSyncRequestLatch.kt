/*
 * One-shot atomic flag: request sets it and consume reports and clears it, so repeated requests
 * merge into one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import java.util.concurrent.atomic.AtomicBoolean

class NetworkFullSyncRequestLatch {
    private val pending = AtomicBoolean(false)

    fun request() {
        pending.set(true)
    }

    fun consume(): Boolean {
        return pending.getAndSet(false)
    }

    fun hasPendingRequest(): Boolean = pending.get()
}
