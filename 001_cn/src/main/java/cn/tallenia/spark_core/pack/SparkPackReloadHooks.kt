package cn.tallenia.spark_core.pack

import java.util.concurrent.CopyOnWriteArrayList

object SparkPackReloadHooks {
    private val listeners = CopyOnWriteArrayList<SparkPackReloadListener>()

    fun addListener(listener: SparkPackReloadListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: SparkPackReloadListener) {
        listeners.remove(listener)
    }

    fun fire(isClientSide: Boolean) {
        listeners.forEach { runCatching { it.onReload(isClientSide) }.onFailure { SparkPackLoader.LOGGER.warn("pack reload listener failed", it) } }
    }
}
