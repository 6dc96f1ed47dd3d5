/*
 * Builds and publishes an in-memory registry of gameplay tags and tag redirects merged from the
 * official tag assets of every local pack. A reload reads and validates each asset, merges
 * definitions by cleaned name while recording their sources, filters the collected redirects, then
 * swaps in a new snapshot. Readers take the volatile snapshot without locking. After each swap the
 * tag names are pushed to GameplayTagDictionary and each registered listener receives the new
 * snapshot.
 */
package cn.velvatec.tag.registry

import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagAssetValidator
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.GameplayTagDictionary
import com.mojang.logging.LogUtils
import org.slf4j.Logger
import java.util.concurrent.CopyOnWriteArrayList

object GameplayTagRegistry {
    private val logger: Logger = LogUtils.getLogger()
    /**
     * Copy-on-write lets listen and close run while a reload iterates the listeners, without
     * concurrent modification errors.
     */
    private val listeners = CopyOnWriteArrayList<(GameplayTagRegistrySnapshot) -> Unit>()
    private val validator = GameplayTagAssetValidator()

    /**
     * Reads never lock, so each public read works on whichever snapshot was assigned last;
     * volatile makes that assignment visible to other threads.
     */
    @Volatile
    private var current = GameplayTagRegistrySnapshot()

    @JvmStatic
    fun snapshot(): GameplayTagRegistrySnapshot = current

    @JvmStatic
    fun all(): List<RegisteredGameplayTag> = current.tags.values.sortedBy { it.definition.name }

    /**
     * Follows redirects first, so an old name counts as present when its final target is
     * registered.
     */
    @JvmStatic
    fun contains(name: String): Boolean = resolve(name) in current.tags

    /**
     * Skips validation and redirects and gives every tag the same source; inputs that clean to the
     * same name collapse into one entry.
     */
    internal fun replaceForTests(names: Set<String>) {
        current = GameplayTagRegistrySnapshot(
            names.associate { name ->
                val clean = GameplayTagNameRules.clean(name)
                clean to RegisteredGameplayTag(GameplayTagDefinition(clean), setOf(GameplayTagSource("test", "test")))
            }
        )
        GameplayTagDictionary.replaceLocalAssetTags(current.tags.keys)
    }

    @JvmStatic
    fun resolve(name: String): String {
        // Walks the redirect chain from the cleaned name: with a->b and b->c and no entry for c,
        // it returns c; the visited set stops the loop at the first repeated name.
        var cursor = GameplayTagNameRules.clean(name)
        val visited = mutableSetOf<String>()
        while (visited.add(cursor)) {
            cursor = current.redirects[cursor] ?: return cursor
        }
        // Redirect cycle: fall back to the cleaned input name
        return GameplayTagNameRules.clean(name)
    }

    /**
     * Registering the same lambda twice adds it twice, and each close removes one occurrence.
     */
    fun listen(listener: (GameplayTagRegistrySnapshot) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    /**
     * Synchronized so two reloads cannot interleave their writes to the snapshot and the
     * dictionary.
     */
    @JvmStatic
    @Synchronized
    fun reloadFromLocalPacks(): GameplayTagRegistrySnapshot {
        val merged = linkedMapOf<String, MutableRegisteredTag>()
        val foldedNames = linkedMapOf<String, String>()
        val redirects = linkedMapOf<String, String>()
        val conflictingRedirects = linkedSetOf<String>()
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        LocalPackIndex.listPacks().forEach { pack ->
            val storage = GameplayTagAssetStorage(pack.id)
            storage.listOfficialIds().forEach { libraryId ->
                val parsed = storage.readOfficial(libraryId)
                parsed.onFailure { error ->
                    errors += "标签文件读取失败：${pack.id}/$libraryId：${error.message.orEmpty()}"
                }.onSuccess { asset ->
                    asset ?: return@onSuccess
                    val result = validator.validate(asset)
                    warnings += result.warnings.map { "${pack.id}/$libraryId：$it" }
                    // Warnings are kept even for an invalid asset, but that asset contributes no
                    // tags or redirects.
                    if (!result.valid) {
                        errors += result.errors.map { "${pack.id}/$libraryId：$it" }
                        return@onSuccess
                    }
                    val source = GameplayTagSource(pack.id, libraryId)
                    asset.tags.forEach { definition ->
                        val name = GameplayTagNameRules.clean(definition.name)
                        val folded = name.lowercase()
                        // Maps the lowercased name to its first spelling. A later "foo" after
                        // "Foo" is an error and is skipped, while the same spelling in another
                        // pack merges.
                        val previousCase = foldedNames.putIfAbsent(folded, name)
                        if (previousCase != null && previousCase != name) {
                            errors += "标签不能只靠大小写区分：$previousCase / $name"
                            return@forEach
                        }
                        // The first definition loaded wins; a later differing one only warns, but
                        // its source is still recorded.
                        val entry = merged.getOrPut(name) { MutableRegisteredTag(definition.copy(name = name)) }
                        if (entry.definition != definition.copy(name = name)) {
                            warnings += "同名标签说明不同，使用最先加载的定义：$name"
                        }
                        entry.sources += source
                    }
                    asset.redirects.forEach { redirect ->
                        val from = GameplayTagNameRules.clean(redirect.from)
                        val to = GameplayTagNameRules.clean(redirect.to)
                        // The first target for a source name is kept; a differing target marks
                        // that source as conflicting, which drops it entirely below.
                        val previous = redirects.putIfAbsent(from, to)
                        if (previous != null && previous != to) {
                            errors += "标签迁移冲突：$from -> $previous / $to"
                            conflictingRedirects += from
                        }
                    }
                }
            }
        }

        // Redirect sources differing only by case are all marked conflicting.
        redirects.keys.groupBy { it.lowercase() }
            .values
            .filter { names -> names.distinct().size > 1 }
            .forEach { names ->
                errors += "标签迁移来源不能只靠大小写区分：${names.distinct().joinToString(" / ")}"
                conflictingRedirects += names
            }
        val usableRedirects = redirects.filterKeys { it !in conflictingRedirects }
        val acceptedRedirects = linkedMapOf<String, String>()
        // A redirect is accepted only if its chain ends without a cycle, the final target is a
        // defined tag, and the source name has no active definition in any case. With a->b, b->c
        // and only c defined, a->b is stored as written and resolve follows the chain at lookup.
        usableRedirects.forEach { (from, to) ->
            val resolved = resolveRedirect(to, usableRedirects)
            val activeSource = foldedNames[from.lowercase()]
            when {
                resolved == null -> errors += "标签迁移形成循环：$from"
                resolved !in merged -> warnings += "标签迁移目标尚未定义：$from -> $resolved"
                activeSource != null -> warnings += "标签迁移来源仍有活动定义，暂不启用：$activeSource"
                else -> acceptedRedirects[from] = to
            }
        }
        val tags = merged.mapValues { (_, value) -> RegisteredGameplayTag(value.definition, value.sources.toSet()) }
        val next = GameplayTagRegistrySnapshot(tags, acceptedRedirects, warnings.distinct(), errors.distinct())
        current = next
        GameplayTagDictionary.replaceLocalAssetTags(next.tags.keys)
        // Listeners run after the snapshot and dictionary are updated, and their exceptions are
        // discarded.
        listeners.forEach { listener -> runCatching { listener(next) } }
        logger.info("[GameplayTag] operation=registry_reload tags={} redirects={} warnings={} errors={}", next.tags.size, next.redirects.size, next.warnings.size, next.errors.size)
        next.warnings.forEach { warning -> logger.warn("[GameplayTag] operation=registry_warning reason={}", warning) }
        next.errors.forEach { error -> logger.warn("[GameplayTag] operation=registry_error reason={}", error) }
        return next
    }

    /**
     * Returns the last name of the chain starting at start, or null when a name repeats; with a->b
     * and b->a, starting at b gives null.
     */
    private fun resolveRedirect(start: String, redirects: Map<String, String>): String? {
        val visited = mutableSetOf<String>()
        var cursor = start
        while (visited.add(cursor)) {
            cursor = redirects[cursor] ?: return cursor
        }
        return null
    }

    private data class MutableRegisteredTag(
        val definition: GameplayTagDefinition,
        val sources: MutableSet<GameplayTagSource> = linkedSetOf()
    )
}
