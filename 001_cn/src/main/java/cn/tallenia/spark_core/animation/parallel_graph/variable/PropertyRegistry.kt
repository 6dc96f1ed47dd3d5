/*
 * Keeps one shared set of providers keyed by id and merges their property descriptors into a list
 * that is built lazily and then cached. Lookups read that list, and template paths with
 * angle-bracket placeholders can match concrete paths through cached regexes. Registering,
 * unregistering, clearing or reporting an update empties the merged list, the regex cache and
 * PropertyAccessorCache. Every change except clear then sends an event to a copy of the listener
 * list.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import java.util.concurrent.ConcurrentHashMap

/**
 * 属性注册表——中央管理器。
 *
 * 维护所有 [PropertyProvider] 的生命周期，提供综合查询、变化通知能力。
 */
object PropertyRegistry {

    /**
     * Keyed by providerId, so registering another provider with the same id replaces the earlier
     * one.
     */
    private val providers = mutableMapOf<String, PropertyProvider>()
    private val changeListeners = mutableListOf<PropertyChangeListener>()
    private val templateRegexCache = ConcurrentHashMap<String, Regex>()

    @Volatile
    private var cachedDescriptors: List<PropertyDescriptor> = emptyList()

    // ── Provider 管理 ────────────────────────────────────────────────

    @Synchronized
    fun registerProvider(provider: PropertyProvider) {
        providers[provider.providerId] = provider
        invalidateCache()
        notifyChange(PropertyChangeEvent.ProviderAdded(provider.providerId))
    }

    @Synchronized
    fun unregisterProvider(providerId: String) {
        if (providers.remove(providerId) != null) {
            invalidateCache()
            notifyChange(PropertyChangeEvent.ProviderRemoved(providerId))
        }
    }

    fun getProvider(providerId: String): PropertyProvider? = providers[providerId]

    // ── 综合查询（带缓存） ──────────────────────────────────────────

    fun getAllDescriptors(): List<PropertyDescriptor> {
        val cached = cachedDescriptors
        // An empty list means "not built". If providers exist but none supplies properties, each
        // call falls through and rebuilds under the lock.
        if (cached.isNotEmpty() || providers.isEmpty()) return cached
        return synchronized(this) {
            // Checks again inside the lock, so a thread that waited here reuses the list another
            // thread has just built.
            cachedDescriptors.ifEmpty {
                val list = providers.values.flatMap { it.getPropertyList() }
                cachedDescriptors = list
                list
            }
        }
    }

    fun getDescriptorsByCategory(category: String): List<PropertyDescriptor> =
        getAllDescriptors().filter { it.group == category }

    fun getDescriptorsByScope(scope: VarScope): List<PropertyDescriptor> =
        getAllDescriptors().filter { it.scope == scope }

    fun queryByPrefix(prefix: String): List<PropertyDescriptor> {
        if (prefix.isEmpty()) return getAllDescriptors()
        return getAllDescriptors().filter { it.path.startsWith(prefix) }
    }

    /** 根据属性路径查找描述符。模板路径（路径含 <>）也能匹配具体实例路径。 */
    fun findDescriptor(path: String): PropertyDescriptor? {
        val all = getAllDescriptors()
        // An exact path wins over any template. Among templates, the first match in provider
        // registration order is returned.
        return all.firstOrNull { it.path == path }
            ?: all.firstOrNull { it.isTemplate && templateMatches(it.path, path) }
    }

    // ── 变化监听 ──────────────────────────────────────────────────

    fun addChangeListener(listener: PropertyChangeListener) {
        synchronized(changeListeners) { changeListeners += listener }
    }

    fun removeChangeListener(listener: PropertyChangeListener) {
        synchronized(changeListeners) { changeListeners -= listener }
    }

    fun notifyProviderUpdated(providerId: String) {
        invalidateCache()
        notifyChange(PropertyChangeEvent.ProviderUpdated(providerId))
    }

    // ── 内部方法 ──────────────────────────────────────────────────

    private fun invalidateCache() {
        cachedDescriptors = emptyList()
        templateRegexCache.clear()
        // 同步失效 PropertyAccessorCache
        PropertyAccessorCache.invalidate()
    }

    private fun notifyChange(event: PropertyChangeEvent) {
        // Listeners run on a copy taken under the lock, so a listener may add or remove listeners
        // without disturbing this loop.
        val snapshot = synchronized(changeListeners) { changeListeners.toList() }
        snapshot.forEach {
            it.onPropertyChange(event)
        }
    }

    /** 清空所有 Provider 和缓存。 */
    @Synchronized
    internal fun clear() {
        providers.clear()
        invalidateCache()
    }

    /** 检查路径是否匹配模板（正则缓存版本）。 */
    private fun templateMatches(template: String, path: String): Boolean {
        // Each template is compiled once and reused until the next invalidation clears the cache.
        val regex = templateRegexCache.computeIfAbsent(template, ::compileTemplateRegex)
        return regex.matches(path)
    }

    private fun compileTemplateRegex(template: String): Regex {
        val sb = StringBuilder("^")
        var i = 0
        while (i < template.length) {
            // For "a.<i>.b", the text "a." is escaped, "<i>" becomes "(.+?)", and ".b" is escaped.
            // The result matches "a.3.b" and also "a.x.y.b", because a placeholder can match dots
            // too.
            val open = template.indexOf('<', i)
            if (open == -1) { sb.append(Regex.escape(template.substring(i))); break }
            val close = template.indexOf('>', open + 1)
            // If a '<' has no closing '>', it and the rest of the template are kept as literal
            // text.
            if (close == -1) { sb.append(Regex.escape(template.substring(i))); break }
            sb.append(Regex.escape(template.substring(i, open)))
            sb.append("(.+?)")
            i = close + 1
        }
        // The anchors and matches() make the whole path fit the template.
        sb.append("$")
        return Regex(sb.toString())
    }
}
