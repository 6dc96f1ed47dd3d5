/*
 * Builds a sorted, de-duplicated list of parameter names across all graph definitions in
 * GraphRegistry and caches it until markUpdated clears it; reading entries while the cache is
 * empty rebuilds it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry

/**
 * 并行图参数字典，收集当前已注册状态图的参数名称。
 *
 * - 通过 [GraphRegistry] 遍历已注册的 `ParallelGraphDefinition`
 * - 聚合所有参数名
 */
object GraphParameterDictionary : PropertyDictionary {

    override val id: String = "GraphParameterDictionary"

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val entries: List<String>
        get() {
            // An empty cache also results when no graph has parameters, in which case every read
            // rebuilds and sends another update event.
            if (cachedEntries.isEmpty()) {
                refresh()
            }
            return cachedEntries
        }

    override fun refresh() {
        val definitions = GraphRegistry.getAllGraphIds()
            .mapNotNull { GraphRegistry.get(it) }
        val names = definitions
            .flatMap { it.parameters.keys }
            .distinct()
            .sorted()
        cachedEntries = names
        DictionaryRegistry.notifyUpdated(id)
    }

    fun markUpdated() {
        cachedEntries = emptyList()
        DictionaryRegistry.notifyUpdated(id)
    }
}
