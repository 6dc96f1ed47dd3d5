/*
 * Memoizes JSON strings by key in a concurrent map until invalidateAll clears the map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import java.util.concurrent.ConcurrentHashMap

class DebugApiCache {
    private val cache = ConcurrentHashMap<String, String>()

    @Volatile
    private var frozen = false

    fun getOrPut(key: String, builder: () -> String): String {
        // While frozen, each call rebuilds the value and stores nothing, so every response
        // reflects current data.
        if (frozen) {
            return builder()
        }
        return cache[key] ?: run {
            val value = builder()
            cache[key] = value
            value
        }
    }

    fun invalidateAll() {
        cache.clear()
    }

    fun freeze(enabled: Boolean) {
        frozen = enabled
    }
}
