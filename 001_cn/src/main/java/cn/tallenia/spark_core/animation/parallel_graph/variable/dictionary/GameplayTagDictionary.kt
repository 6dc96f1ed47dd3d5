/*
 * Keeps a sorted, de-duplicated list of tag names drawn from two sources: static fields scanned by
 * reflection, and a set replaced wholesale from local assets. A change in either source empties
 * the cache and notifies DictionaryRegistry. The next read of entries rebuilds the list lazily
 * through refresh.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Gameplay Tag 字典 —— 收集技能类中声明的标签与本地资源中定义的标签名称。
 */
object GameplayTagDictionary : PropertyDictionary {

    override val id: String = "GameplayTagDictionary"

    private val staticTags = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var localAssetTags: Set<String> = emptySet()

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val entries: List<String>
        get() {
            // An empty cache triggers a rebuild only when some source has tags, so an empty
            // dictionary doesn't refresh and notify on every read.
            if (cachedEntries.isEmpty() && (staticTags.isNotEmpty() || localAssetTags.isNotEmpty())) {
                refresh()
            }
            return cachedEntries
        }

    override fun refresh() {
        cachedEntries = (staticTags + localAssetTags).filter { it.isNotBlank() }.distinct().sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    /**
     * 扫描类（及其伴生对象）的静态字段，收集其中的标签：字符串本身，或带 path 的标签对象。
     */
    fun collectFromStatics(owner: Class<*>) {
        // A class without a Companion field scans only itself.
        val classes = listOfNotNull(owner, runCatching { owner.getDeclaredField("Companion").type }.getOrNull())
        var changed = false
        for (klass in classes) {
            for (field in klass.declaredFields) {
                if (!Modifier.isStatic(field.modifiers) || field.name == "Companion") continue
                val value = runCatching {
                    field.isAccessible = true
                    field.get(null)
                }.getOrNull() ?: continue
                // Non-string values count only if they have a public getPath() that returns a
                // String. Any reflection failure skips the field.
                val tagPath = when (value) {
                    is CharSequence -> value.toString()
                    else -> runCatching { value.javaClass.getMethod("getPath").invoke(value) as? String }.getOrNull()
                } ?: continue
                if (tagPath.isNotBlank() && staticTags.add(tagPath)) changed = true
            }
        }
        if (changed) {
            cachedEntries = emptyList()
            DictionaryRegistry.notifyUpdated(id)
        }
    }

    /**
     * 用本地资源中当前定义的标签整体替换上一批资源标签。
     */
    fun replaceLocalAssetTags(tags: Collection<String>) {
        val next = tags.toSet()
        if (next == localAssetTags) return
        localAssetTags = next
        cachedEntries = emptyList()
        DictionaryRegistry.notifyUpdated(id)
    }
}
