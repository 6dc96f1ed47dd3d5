/*
 * Builds sorted lists of animation names from OAnimationSet.ORIGINS, both across all models and
 * per model index. It also tracks which source files each name came from. recordSources adds to a
 * locked mutable record. refresh copies that record, rebuilds the name caches and then notifies
 * DictionaryRegistry. Readers call refresh lazily while a cache is empty and origins exist.
 * Sources recorded after the last refresh stay hidden until the next one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex

/**
 * 动画剪辑字典
 *
 * 根据 ModelIndex 动态获取可用的动画名称列表。
 *
 * 【功能】：
 * - 自动扫描所有可用动画
 * - 根据模型索引分组动画
 * - 自动通知订阅者更新
 */
object AnimationClipDictionary : PropertyDictionary {

    private val sourceFilesByModel = linkedMapOf<ModelIndex, MutableMap<String, MutableSet<String>>>()

    /**
     * Each cache is replaced as a whole by refresh, so a reader sees either the old map or the new
     * one.
     */
    @Volatile
    private var cachedEntries: List<String> = emptyList()

    @Volatile
    private var cachedEntriesByModel: Map<ModelIndex, List<String>> = emptyMap()
    @Volatile
    private var cachedSourceFilesByModel: Map<ModelIndex, Map<String, List<String>>> = emptyMap()

    override val id: String
        get() = "AnimationClipDictionary"

    override val entries: List<String>
        get() {
            // If origins exist but hold no animations, the cache stays empty and every read calls
            // refresh again.
            if (cachedEntries.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) {
                refresh()
            }
            return cachedEntries
        }

    override fun refresh() {
        val allAnims = mutableSetOf<String>()
        val byModel = mutableMapOf<ModelIndex, List<String>>()
        // Sources are copied before the names are built, so a recordSources call after this point
        // shows only on a later refresh.
        val sourceSnapshot = sourceSnapshot()

        OAnimationSet.ORIGINS.forEach { (modelIndex, animSet) ->
            val animNames = animSet.animations.keys.sorted()
            byModel[modelIndex] = animNames
            allAnims.addAll(animNames)
        }

        cachedEntriesByModel = byModel
        cachedSourceFilesByModel = sourceSnapshot
        cachedEntries = allAnims.sorted()
        // Listeners are notified only after all three caches are assigned.
        DictionaryRegistry.notifyUpdated(id)
    }

    @Synchronized
    fun clearSources() {
        sourceFilesByModel.clear()
        cachedSourceFilesByModel = emptyMap()
    }

    @Synchronized
    fun recordSources(modelIndex: ModelIndex, fileName: String, animationNames: Collection<String>) {
        if (animationNames.isEmpty()) return
        // Blank names are skipped, and each name's files form a set, so recording the same file
        // twice keeps one copy.
        val cleanFileName = fileName.ifBlank { "unknown.json" }
        val byAnimation = sourceFilesByModel.getOrPut(modelIndex) { mutableMapOf() }
        animationNames.filter { it.isNotBlank() }.forEach { animationName ->
            byAnimation.getOrPut(animationName) { mutableSetOf() }.add(cleanFileName)
        }
    }

    /**
     * 根据模型索引获取对应的动画列表
     */
    fun getEntriesForModel(modelIndex: ModelIndex): List<String> {
        if (cachedEntriesByModel.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) {
            refresh()
        }
        return cachedEntriesByModel[modelIndex] ?: emptyList()
    }

    /**
     * 获取所有模型的动画映射
     */
    fun getAllModelAnimations(): Map<ModelIndex, List<String>> {
        if (cachedEntriesByModel.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) {
            refresh()
        }
        return cachedEntriesByModel
    }

    fun getSourceFilesForModel(modelIndex: ModelIndex): Map<String, List<String>> {
        // After clearSources, this cache is empty, so the next call refreshes while origins exist.
        if (cachedSourceFilesByModel.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) {
            refresh()
        }
        return cachedSourceFilesByModel[modelIndex] ?: emptyMap()
    }

    fun sourceGroupFor(modelIndex: ModelIndex, animationName: String): String {
        val files = getSourceFilesForModel(modelIndex)[animationName].orEmpty()
        return when {
            files.isEmpty() -> "动画文件/未记录"
            // For example, ["a.json"] gives "动画文件/a.json", while two files fall into the
            // repeated-name group.
            files.size == 1 -> "动画文件/${files.first()}"
            else -> "动画文件/重复名称"
        }
    }

    fun duplicateAnimations(): Map<ModelIndex, Map<String, List<String>>> {
        // Reads the cache without refreshing and keeps only models with a name found in more than
        // one file.
        return cachedSourceFilesByModel.mapValues { (_, entries) ->
            entries.filterValues { files -> files.size > 1 }
        }.filterValues { it.isNotEmpty() }
    }

    @Synchronized
    private fun sourceSnapshot(): Map<ModelIndex, Map<String, List<String>>> {
        // Copies into sorted lists so later recordSources calls do not change the cached view.
        return sourceFilesByModel.mapValues { (_, byAnimation) ->
            byAnimation.mapValues { (_, files) -> files.toList().sorted() }
        }
    }
}
