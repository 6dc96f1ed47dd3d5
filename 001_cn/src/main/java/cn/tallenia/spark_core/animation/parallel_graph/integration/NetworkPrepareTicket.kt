/*
 * Bundles a graph id and its lifecycle token with the networked parameter values.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation

class NetworkPrepareTicket(
    val graphId: ResourceLocation,
    val lifecycle: NetworkPrepareLifecycleToken,
    val networkedParameters: Map<String, Any>
)
