/*
 * Immutable value holding four forward probe distances as Doubles, plus flags for stair
 * continuation detection and publishing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

data class StairProbePlan(
    val shortForwardProbe: Double,
    val continuationForwardProbe: Double,
    val lockForwardProbe: Double,
    val prealignForwardProbe: Double,
    val continuationDetectionActive: Boolean,
    val continuationPublishActive: Boolean
)
