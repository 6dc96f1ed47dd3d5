/*
 * Collects warp target names into a concurrent set, either from the keys of an AnimController's
 * warp-target map or by manual registration. It exposes them as a sorted list that is cached until
 * the set changes. Adding a new name clears the cache, and the next entries read rebuilds it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.animation.anim.AnimController
import java.util.concurrent.ConcurrentHashMap

/**
 * Warp 目标字典 —— 收集已注册的 Warp 目标名称。
 *
 * Warp 目标来自各 AnimController 实例（AnimController.warpTargets）
 * 或手动注册。
 */
object WarpTargetDictionary : PropertyDictionary {

    override val id: String = "WarpTargetDictionary"

    private val registeredTargets = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val entries: List<String>
        get() {
            // Rebuilds only when there are targets, so an empty set never triggers refresh.
            if (cachedEntries.isEmpty() && registeredTargets.isNotEmpty()) {
                refresh()
            }
            return cachedEntries
        }

    override fun refresh() {
        // Unlike the graph dictionaries, this refresh sends no update event.
        cachedEntries = registeredTargets.sorted()
    }

    /**
     * 从 AnimController 收集 Warp 目标。
     */
    fun collectFromController(controller: AnimController) {
        val targets = controller.warpTargets.keys
        // Clears the cache when a new name is added but sends no update event, unlike
        // registerTarget and registerTargets.
        if (registeredTargets.addAll(targets)) {
            cachedEntries = emptyList()
        }
    }

    /**
     * 手动注册单个 Warp 目标名称。
     */
    fun registerTarget(targetName: String) {
        if (registeredTargets.add(targetName)) {
            cachedEntries = emptyList()
            DictionaryRegistry.notifyUpdated(id)
        }
    }

    /**
     * 手动批量注册 Warp 目标。
     */
    fun registerTargets(targetNames: Collection<String>) {
        if (registeredTargets.addAll(targetNames)) {
            cachedEntries = emptyList()
            DictionaryRegistry.notifyUpdated(id)
        }
    }

    /**
     * 重置注册表。
     */
    fun reset() {
        registeredTargets.clear()
        cachedEntries = emptyList()
        // Reset sends an update event even if the set was already empty.
        DictionaryRegistry.notifyUpdated(id)
    }
}
