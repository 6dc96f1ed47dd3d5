/*
 * Bundles the selected and prealign stair probe results, either possibly null, with the forward
 * probe distances used, as Floats.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult

/**
 * Data-class equality compares all six fields.
 */
data class StairProbePublishedEvidence(
    val selected: StairProbeResult?,
    val prealign: StairProbeResult?,
    val forwardProbeUsed: Float,
    val prealignForwardProbeUsed: Float,
    val forwardProbeLockUsed: Float,
    val continuousStairCandidate: Boolean
)
