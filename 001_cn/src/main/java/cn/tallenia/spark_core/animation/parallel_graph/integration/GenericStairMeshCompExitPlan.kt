/*
 * Holds an active flag, a target Y offset and a reason string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class GenericStairMeshCompExitPlan(
    val active: Boolean,
    val targetOffsetY: Double,
    val reason: String,
)
