/*
 * Carries the selected and prealign stair probe results, each nullable, with lock-evidence and
 * candidate flags and two Float distances.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult

/**
 * Unlike StairProbePublishedEvidence, it has no prealign distance.
 */
data class StairProbeSelection(
    val selected: StairProbeResult?,
    val prealign: StairProbeResult?,
    val hasExtendedLockEvidence: Boolean,
    val publishedForwardProbeUsed: Float,
    val forwardProbeLockUsed: Float,
    val continuousStairCandidate: Boolean
)
