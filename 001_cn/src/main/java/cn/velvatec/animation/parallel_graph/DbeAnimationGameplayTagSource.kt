/*
 * Feeds animation graphs the gameplay tag names held at runtime for a living entity; register()
 * adds this object to the graph tag data source registry under ID.
 */
package cn.velvatec.animation.parallel_graph

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayTagsData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GameplayTagsDataSource
import cn.tallenia.spark_core.animation.parallel_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.tag.runtime.GameplayTagRuntimeRegistry
import net.minecraft.world.entity.LivingEntity

/**
 * Gives animation graphs the runtime gameplay tags that dbe_npc holds for an entity.
 */
object DbeAnimationGameplayTagSource : GameplayTagsDataSource {
    const val ID = "dbe_npc:runtime_tags"

    fun register() {
        GameplayTagsDataSourceRegistry.register(ID, this)
    }

    /**
     * An entity with no tags found reads as an empty list, and names are sorted so the order is
     * stable.
     */
    override fun read(entity: LivingEntity?): GameplayTagsData =
        GameplayTagsData(tags = GameplayTagRuntimeRegistry.find(entity)?.allNames()?.sorted().orEmpty())
}
