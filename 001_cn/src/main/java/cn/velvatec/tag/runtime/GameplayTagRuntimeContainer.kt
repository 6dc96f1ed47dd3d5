/*
 * Tracks active gameplay tags with a per-source reference count, so a tag stays present until each
 * source has undone each of its adds. Adds resolve the name through the registry and are accepted
 * only for valid, registered names. Removals and lookups resolve names again so that aliases find
 * stored keys. Listeners hear only transitions: a tag's first holder arriving, or its last holder
 * leaving. State access is synchronized on the container, while listener registration relies on a
 * copy-on-write list.
 */
package cn.velvatec.tag.runtime

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.GameplayTagQuery
import com.mojang.logging.LogUtils
import org.slf4j.Logger
import java.util.concurrent.CopyOnWriteArrayList

class GameplayTagRuntimeContainer {
    /**
     * Maps each stored tag name to a map of source to add count. Insertion order is kept, so
     * allNames and all report tags in first-added order.
     */
    private val sourcesByTag = linkedMapOf<String, LinkedHashMap<String, Int>>()
    private val listeners = CopyOnWriteArrayList<(GameplayTagChange) -> Unit>()

    @Synchronized
    fun add(name: String, source: String): Boolean {
        val resolved = GameplayTagRegistry.resolve(name)
        // Blank sources fall back to DEFAULT_SOURCE, so add and remove with an empty source share
        // one counter.
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        if (!GameplayTagNameRules.isValid(resolved)) {
            logger.warn(
                "[GameplayTagRuntime] event=add_rejected tag={} source={} reason=invalid_name",
                name,
                cleanSource
            )
            return false
        }
        if (!GameplayTagRegistry.contains(resolved)) {
            logger.warn(
                "[GameplayTagRuntime] event=add_rejected tag={} source={} reason=not_registered",
                resolved,
                cleanSource
            )
            return false
        }
        val sources = sourcesByTag.getOrPut(resolved) { linkedMapOf() }
        // Checked before the increment so that only the change from zero holders to one notifies
        // listeners.
        val first = sources.isEmpty()
        // For example, two adds of one tag from source "potion" leave a count of 2, so two removes
        // are needed before the tag disappears.
        sources[cleanSource] = (sources[cleanSource] ?: 0) + 1
        if (first) {
            notify(GameplayTagChange(resolved, true, sources.keys.toSet()))
            logger.info(
                "[GameplayTagRuntime] event=add tag={} source={} sources={}",
                resolved,
                cleanSource,
                sources.keys.joinToString(",")
            )
        }
        return true
    }

    @Synchronized
    fun remove(name: String, source: String): Boolean {
        val cleanName = GameplayTagNameRules.clean(name)
        val resolved = GameplayTagRegistry.resolve(cleanName)
        // Tries the resolved name, then the cleaned raw name, then scans for any key that resolves
        // to the same name, so keys stored under an alias can still be found.
        val storedName = when {
            sourcesByTag.containsKey(resolved) -> resolved
            sourcesByTag.containsKey(cleanName) -> cleanName
            else -> sourcesByTag.keys.firstOrNull { GameplayTagRegistry.resolve(it) == resolved } ?: return false
        }
        val sources = sourcesByTag.getValue(storedName)
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        // A source that never added this tag gives false and leaves the other sources untouched.
        val count = sources[cleanSource] ?: return false
        // Only decrements, so presence does not change and nothing is notified.
        if (count > 1) {
            sources[cleanSource] = count - 1
            return true
        }
        sources.remove(cleanSource)
        if (sources.isEmpty()) {
            sourcesByTag.remove(storedName)
            notify(GameplayTagChange(storedName, false, emptySet()))
            logger.info(
                "[GameplayTagRuntime] event=remove tag={} source={} remaining_sources=0",
                storedName,
                cleanSource
            )
        }
        return true
    }

    @Synchronized
    fun removeSource(source: String): Set<String> {
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        val removed = linkedSetOf<String>()
        // Iterates over a copy so that entries can be removed mid-loop. The source's whole count
        // is dropped at once, unlike remove, which takes off one.
        sourcesByTag.keys.toList().forEach { name ->
            val sources = sourcesByTag[name] ?: return@forEach
            // Tags still held by another source stay and are not reported.
            if (sources.remove(cleanSource) != null && sources.isEmpty()) {
                sourcesByTag.remove(name)
                removed += name
                notify(GameplayTagChange(name, false, emptySet()))
            }
        }
        return removed
    }

    @Synchronized
    fun has(name: String, exact: Boolean = false): Boolean {
        val requested = GameplayTagRegistry.resolve(name)
        // Each stored key is resolved and compared with the resolved request through
        // GameplayTagNameRules.matches, passing the exact flag through.
        return sourcesByTag.keys.any { actual ->
            val actualResolved = GameplayTagRegistry.resolve(actual)
            GameplayTagNameRules.matches(actualResolved, requested, exact)
        }
    }

    @Synchronized
    fun matches(query: GameplayTagQuery): Boolean {
        // Rebuilds the query with every path resolved, so aliases in the query compare against the
        // resolved names that all() returns.
        val canonical = GameplayTagQuery(
            all = query.all.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            any = query.any.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            none = query.none.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            exact = query.exact
        )
        return canonical.matches(all())
    }

    @Synchronized
    fun allNames(): Set<String> = sourcesByTag.keys.mapTo(linkedSetOf()) { GameplayTagRegistry.resolve(it) }

    @Synchronized
    fun all(): Set<GameplayTag> = allNames().mapTo(linkedSetOf(), ::GameplayTag)

    @Synchronized
    fun sources(name: String): Set<String> {
        val requested = GameplayTagRegistry.resolve(name)
        // Several stored keys may resolve to one name, and their sources are merged without
        // duplicates.
        return sourcesByTag.entries
            .asSequence()
            .filter { (storedName, _) -> GameplayTagRegistry.resolve(storedName) == requested }
            .flatMap { (_, sources) -> sources.keys.asSequence() }
            .toCollection(linkedSetOf())
    }

    /**
     * Not synchronized, because the copy-on-write list tolerates concurrent changes during
     * iteration. Registering the same lambda twice makes it fire twice, and each close removes one
     * occurrence.
     */
    fun listen(listener: (GameplayTagChange) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Runs while the caller still holds the container lock. Each listener's exception is
     * swallowed, so later listeners still run and the change stands.
     */
    private fun notify(change: GameplayTagChange) {
        listeners.forEach { listener ->
            runCatching { listener(change) }
        }
    }

    companion object {
        private val logger: Logger = LogUtils.getLogger()
        private const val DEFAULT_SOURCE = "default"
    }
}
