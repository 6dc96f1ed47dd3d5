/*
 * Keeps a thread-safe map of named gameplay-tag sources, reads every source in id order and folds
 * the results into one GameplayTagsData, skipping any source that throws. A failing source is
 * warned about once and stays quiet until it reads successfully or is registered again. The merged
 * result can be copied into a graph parameter map under a reserved key, and readSnapshot later
 * pulls it back from a GraphContext, falling back to an empty GameplayTagsData.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayTagsData
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.LivingEntity
import org.apache.logging.log4j.LogManager

object GameplayTagsDataSourceRegistry {

    private val logger = LogManager.getLogger(GameplayTagsDataSourceRegistry::class.java)
    private val sources = ConcurrentHashMap<String, GameplayTagsDataSource>()
    /**
     * Ids whose latest read threw; add returns false on repeats, so each failure streak logs one
     * warning.
     */
    private val failedSources = ConcurrentHashMap.newKeySet<String>()
    private const val SNAPSHOT_PARAMETER = "__sparkcore.gameplay_tags_snapshot"

    fun register(id: String, source: GameplayTagsDataSource) {
        require(id.isNotBlank()) { "Gameplay-tag data source id cannot be blank" }
        sources[id] = source
        failedSources.remove(id)
    }

    /**
     * Sorting by id makes merge order stable, so tags from source "a" always come before tags from
     * source "b".
     */
    fun read(entity: LivingEntity?): GameplayTagsData = sources.entries
        .sortedBy { it.key }
        .mapNotNull { (id, source) ->
            try {
                source.read(entity).also { failedSources.remove(id) }
            } catch (exception: Exception) {
                if (failedSources.add(id)) {
                    logger.warn("动画标签来源 {} 读取失败；本次使用其他来源。", id, exception)
                }
                null
            }
        }
        .fold(GameplayTagsData(), ::mergeGameplayTagsData)

    fun withSnapshot(parameters: Map<String, Any>, entity: LivingEntity?): Map<String, Any> =
        withSnapshot(parameters, read(entity))

    internal fun withSnapshot(parameters: Map<String, Any>, snapshot: GameplayTagsData): Map<String, Any> {
        // The caller's map is copied, not changed; an existing value under the reserved key is
        // replaced.
        return LinkedHashMap(parameters).apply {
            this[SNAPSHOT_PARAMETER] = snapshot
        }
    }

    fun readSnapshot(context: GraphContext): GameplayTagsData =
        context.getGraphParameter(SNAPSHOT_PARAMETER) as? GameplayTagsData ?: GameplayTagsData()
    internal fun clearForTests() {
        sources.clear()
        failedSources.clear()
    }
}
