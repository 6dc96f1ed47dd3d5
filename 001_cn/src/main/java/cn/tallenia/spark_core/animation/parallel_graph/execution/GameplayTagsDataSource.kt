package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayTagsData
import net.minecraft.world.entity.LivingEntity

/**
 * Supplies gameplay tag data for an entity; the entity argument may be null.
 */
interface GameplayTagsDataSource {
    fun read(entity: LivingEntity?): GameplayTagsData
}
