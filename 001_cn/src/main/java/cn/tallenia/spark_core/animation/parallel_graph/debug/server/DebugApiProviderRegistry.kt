/*
 * Thread-safe global list of debug API providers that ignores duplicate adds; snapshot returns a
 * copy that is safe to iterate.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import java.util.concurrent.CopyOnWriteArrayList

object DebugApiProviderRegistry {
    private val providers = CopyOnWriteArrayList<DebugApiProvider>()

    fun add(provider: DebugApiProvider) {
        providers.addIfAbsent(provider)
    }

    fun remove(provider: DebugApiProvider) {
        providers.remove(provider)
    }

    fun snapshot(): List<DebugApiProvider> = providers.toList()
}
