/*
 * Holds the listeners that SparkPackLoader notifies after each content read, passing the side that
 * read.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.SparkCore
import java.util.concurrent.CopyOnWriteArrayList

object SparkPackReloadHooks {
    private val logger = SparkCore.logger("拓展包")
    private val listeners = CopyOnWriteArrayList<SparkPackReloadListener>()

    fun addListener(listener: SparkPackReloadListener) {
        // A copy-on-write list lets listeners be added or removed during fire; addIfAbsent keeps
        // one entry per listener.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: SparkPackReloadListener) {
        listeners.remove(listener)
    }

    fun fire(isClientSide: Boolean) {
        // A failing listener is logged and the remaining ones still run.
        listeners.forEach { runCatching { it.onReload(isClientSide) }.onFailure { logger.warn("pack reload listener failed", it) } }
    }
}
