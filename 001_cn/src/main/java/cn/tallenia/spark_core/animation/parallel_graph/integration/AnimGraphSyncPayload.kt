/*
 * Data for syncing an entity's animation graph: the entity id, the graph id and the named
 * networked parameter values.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation

data class AnimGraphSyncPayload(
    val entityId: Int,
    val graphId: ResourceLocation,
    val networkedParams: Map<String, Any>,
)
