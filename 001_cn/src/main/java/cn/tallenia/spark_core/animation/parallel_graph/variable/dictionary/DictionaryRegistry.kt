/*
 * Keeps a process-wide map from dictionary id to PropertyDictionary, plus extra strings that
 * callers inject per id, and sends DictionaryChangeEvent values to registered listeners. The seven
 * built-in dictionaries are registered when the object is first initialized. Readers call
 * getEntries, which merges a dictionary's own entries with the injected ones. Content changes are
 * reported through notifyUpdated, which only fires for ids that have a registered dictionary.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

/**
 * 字典注册表 —— 管理所有 PropertyDictionary 实例。
 *
 * 内置字典：
 *   - GameplayTagDictionary    — Minecraft 标签系统
 *   - AnimationClipDictionary  — 动画片段名称
 *   - AnimCurveDictionary      — 动画曲线名称
 *   - WarpTargetDictionary     — Warp 目标名称
 *   - AbilityDictionary
 *   - StateGraphDictionary     — 状态图 ID
 *   - GraphParameterDictionary — 状态图参数名称
 */
object DictionaryRegistry {

    private val dictionaries = mutableMapOf<String, PropertyDictionary>()
    /**
     * Injected entries by dictionary id; an id can have a bucket here without any registered
     * dictionary.
     */
    private val staticEntries = mutableMapOf<String, MutableSet<String>>()
    private val changeListeners = mutableListOf<DictionaryChangeListener>()

    init {
        // 注册内置字典
        registerBuiltinDictionaries()
    }

    private fun registerBuiltinDictionaries() {
        register(GameplayTagDictionary)
        register(AnimationClipDictionary)
        register(AnimCurveDictionary)
        register(WarpTargetDictionary)
        register(AbilityDictionary)
        register(StateGraphDictionary)
        register(GraphParameterDictionary)
    }

    /**
     * 注册字典。已存在同 id 字典则覆盖。
     */
    @Synchronized
    fun register(dictionary: PropertyDictionary) {
        // Replacing a dictionary that has the same id still sends DictionaryAdded, not an update
        // event.
        dictionaries[dictionary.id] = dictionary
        notifyChange(DictionaryChangeEvent.DictionaryAdded(dictionary.id))
    }

    /**
     * 注销字典。
     */
    @Synchronized
    fun unregister(dictionaryId: String) {
        val removed = dictionaries.remove(dictionaryId)
        if (removed != null) {
            notifyChange(DictionaryChangeEvent.DictionaryRemoved(dictionaryId))
        }
    }

    /**
     * 获取指定字典。
     */
    fun get(dictionaryId: String): PropertyDictionary? {
        return dictionaries[dictionaryId]
    }

    /**
     * 获取指定字典的所有条目。
     */
    fun getEntries(dictionaryId: String): List<String> {
        val base = dictionaries[dictionaryId]?.entries ?: emptyList()
        val extra = staticEntries[dictionaryId] ?: emptySet()
        // With no injected entries, the dictionary's own list is returned as is, without
        // re-sorting.
        if (extra.isEmpty()) return base
        // Merging drops duplicates and sorts the result, e.g. base [b, a] with extra {a, c} gives
        // [a, b, c].
        val merged = LinkedHashSet<String>(base.size + extra.size)
        merged.addAll(base)
        merged.addAll(extra)
        return merged.toList().sorted()
    }

    /**
     * 获取所有已注册字典 ID。
     */
    fun getAllDictionaryIds(): Set<String> {
        // Also includes ids that only have injected entries.
        return (dictionaries.keys + staticEntries.keys).toSet()
    }

    /**
     * 刷新所有字典（触发各字典重新收集条目）。
     */
    fun refreshAll() {
        dictionaries.values.forEach { it.refresh() }
    }

    /**
     * 刷新指定字典。
     */
    fun refresh(dictionaryId: String) {
        dictionaries[dictionaryId]?.refresh()
    }

    /**
     * 为指定字典注册静态条目。
     * 适合在运行时将外部配置/游戏数据注入到 Dictionary。
     */
    fun registerStaticEntries(dictionaryId: String, entries: Collection<String>) {
        if (entries.isEmpty()) return
        // The bucket is created before filtering, so a call whose entries are all blank still
        // leaves an empty bucket, and the id then shows up in getAllDictionaryIds.
        val bucket = staticEntries.getOrPut(dictionaryId) { mutableSetOf() }
        val filtered = entries.filter { it.isNotBlank() }
        // Notifies only when at least one new entry was added.
        val changed = bucket.addAll(filtered)
        if (changed) {
            notifyUpdated(dictionaryId)
        }
    }

    /**
     * 清空静态条目，可选指定 dictionaryId。
     */
    fun clearStaticEntries(dictionaryId: String? = null) {
        if (dictionaryId == null) {
            if (staticEntries.isEmpty()) return
            // The ids are copied before clearing so that each one can still be notified.
            val ids = staticEntries.keys.toList()
            staticEntries.clear()
            ids.forEach { notifyUpdated(it) }
            return
        }
        if (staticEntries.remove(dictionaryId) != null) {
            notifyUpdated(dictionaryId)
        }
    }

    /**
     * 通知指定字典已经更新。
     */
    fun notifyUpdated(dictionaryId: String) {
        // Updates for ids without a registered dictionary, including ids that only have injected
        // entries, are dropped.
        if (dictionaries.containsKey(dictionaryId)) {
            notifyChange(DictionaryChangeEvent.DictionaryUpdated(dictionaryId))
        }
    }

    /**
     * 添加字典变更监听。
     */
    fun addChangeListener(listener: DictionaryChangeListener) {
        synchronized(changeListeners) {
            changeListeners += listener
        }
    }

    /**
     * 移除字典变更监听。
     */
    fun removeChangeListener(listener: DictionaryChangeListener) {
        synchronized(changeListeners) {
            changeListeners -= listener
        }
    }

    private fun notifyChange(event: DictionaryChangeEvent) {
        // Listeners are called on a copy taken under the lock, so a listener can add or remove
        // listeners during dispatch. Calls coming from register and unregister run while the
        // registry's own monitor is held.
        val snapshot = synchronized(changeListeners) { changeListeners.toList() }
        snapshot.forEach { it.onDictionaryChange(event) }
    }
}
