/*
 * In-memory registry of parallel graph definitions keyed by id, plus explicit model-to-graph
 * bindings, both held in concurrent maps. Resource-pack reloads swap in a whole batch through
 * replacePackSnapshot, while register and replace write single entries. findGraphFor resolves a
 * model to a graph.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import net.minecraft.resources.ResourceLocation
import java.util.concurrent.ConcurrentHashMap

/**
 * 并行图定义注册表：按 ID 保存已加载的图定义，并记录模型到图的显式绑定。
 *
 * 模型查找先看显式绑定，再找 metadata.model_index 等于模型的图，最后找 skeletonId 等于模型位置的图。
 */
object GraphRegistry {
    private val graphs = ConcurrentHashMap<ResourceLocation, ParallelGraphDefinition>()
    private val modelBindings = ConcurrentHashMap<ModelIndex, ResourceLocation>()

    fun register(definition: ParallelGraphDefinition) {
        graphs[definition.id] = definition
    }

    /**
     * Stores under the given id even when it differs from definition.id, so get(graphId) and the
     * definition's own id can disagree.
     */
    fun replace(graphId: ResourceLocation, definition: ParallelGraphDefinition) {
        graphs[graphId] = definition
    }

    fun get(graphId: ResourceLocation): ParallelGraphDefinition? = graphs[graphId]

    fun contains(graphId: ResourceLocation): Boolean = graphs.containsKey(graphId)

    /**
     * 按 ID 字符串排序，便于日志与编辑器列表保持稳定顺序。
     */
    fun getAllGraphIds(): List<ResourceLocation> = graphs.keys.sortedBy { it.toString() }

    /**
     * 以一次资源包加载的结果替换上一批资源包图：上一批中本次未再提供的图被移除。
     */
    @Synchronized
    fun replacePackSnapshot(previousPackGraphIds: Set<ResourceLocation>, definitions: Collection<ParallelGraphDefinition>) {
        val supplied = definitions.associateBy { it.id }
        // A graph present in both the old and new batch is overwritten, never removed first. Ids
        // outside the previous set are never removed, only overwritten if supplied again.
        previousPackGraphIds.filter { it !in supplied }.forEach { graphs.remove(it) }
        graphs.putAll(supplied)
    }

    fun bindModel(modelIndex: ModelIndex, graphId: ResourceLocation) {
        modelBindings[modelIndex] = graphId
    }

    fun unbindModel(modelIndex: ModelIndex) {
        modelBindings.remove(modelIndex)
    }

    /**
     * 模型对应的图：显式绑定优先（绑定的图仍须已注册），其次取 metadata.model_index 与模型相同的图，
     * 否则取 skeletonId 与模型位置相同的图。
     */
    fun findGraphFor(modelIndex: ModelIndex): ParallelGraphDefinition? {
        // A binding to an unregistered id falls through to the metadata and skeleton searches
        // instead of returning null.
        modelBindings[modelIndex]?.let { graphs[it] }?.let { return it }
        val candidates = graphs.values.sortedBy { it.id.toString() }
        return candidates.firstOrNull { it.metadata["model_index"] == modelIndex.toString() }
            ?: candidates.firstOrNull { it.skeletonId == modelIndex.location }
    }
}
