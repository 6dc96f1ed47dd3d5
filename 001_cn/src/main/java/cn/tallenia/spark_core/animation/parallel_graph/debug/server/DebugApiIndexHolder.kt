/*
 * Lazily creates one shared DebugApiIndex. On first creation it registers a reload listener that
 * clears the index cache after client-side pack reloads. Double-checked locking over the volatile
 * field lets later calls skip the lock. stop unregisters the listener but keeps the index.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.pack.SparkPackReloadHooks
import cn.tallenia.spark_core.pack.SparkPackReloadListener
import com.google.gson.Gson

object DebugApiIndexHolder {
    @Volatile
    private var index: DebugApiIndex? = null

    @Volatile
    private var started = false

    private val listener = SparkPackReloadListener { isClientSide ->
        if (isClientSide) {
            index?.invalidate()
        }
    }

    fun getOrCreate(gson: Gson): DebugApiIndex {
        val existing = index
        if (existing != null) return existing
        synchronized(this) {
            val current = index
            if (current != null) return current
            val created = DebugApiIndex(gson)
            index = created
            // The flag prevents the same listener from being registered twice.
            if (!started) {
                SparkPackReloadHooks.addListener(listener)
                started = true
            }
            return created
        }
    }

    fun stop() {
        if (!started) return
        SparkPackReloadHooks.removeListener(listener)
        started = false
    }
}
