/*
 * Lists the ids of all graphs in GraphRegistry as sorted strings, caches them until markUpdated
 * clears the cache, and rebuilds them on the next entries read.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry

/**
 * 状态图字典，收集当前已注册的状态图 ID。
 *
 * - 仅从 [GraphRegistry] 读取
 */
object StateGraphDictionary : PropertyDictionary {

    override val id: String = "StateGraphDictionary"

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val entries: List<String>
        get() {
            if (cachedEntries.isEmpty()) {
                refresh()
            }
            return cachedEntries
        }

    override fun refresh() {
        // Each rebuild notifies the registry; with no registered graphs the cache stays empty, so
        // every read rebuilds again.
        cachedEntries = GraphRegistry.getAllGraphIds()
            .map { it.toString() }
            .distinct()
            .sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    fun markUpdated() {
        cachedEntries = emptyList()
        DictionaryRegistry.notifyUpdated(id)
    }
}
