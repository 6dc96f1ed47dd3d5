/*
 * Offers the registered ability type keys, as sorted distinct strings, as a property dictionary.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.gas.AbilityTypeManager

object AbilityDictionary : PropertyDictionary {

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val id: String get() = "AbilityDictionary"

    override val entries: List<String> get() {
        // Builds the cache on first read once AbilityTypeManager has types. While there are none,
        // it stays empty without a refresh.
        if (cachedEntries.isEmpty() && AbilityTypeManager.getAllAbilityTypes().isNotEmpty()) refresh()
        return cachedEntries
    }

    override fun refresh() {
        cachedEntries = AbilityTypeManager.getAllAbilityTypes().keys
            .map { it.toString() }
            .distinct()
            .sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    /**
     * Empties the cache so the next read of entries rebuilds it, then tells listeners.
     */
    fun markUpdated() {
        cachedEntries = emptyList()
        DictionaryRegistry.notifyUpdated(id)
    }
}
