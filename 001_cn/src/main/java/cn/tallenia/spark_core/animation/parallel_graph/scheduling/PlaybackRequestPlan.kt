/*
 * Scheduler result that maps each input id to its decision; empty when there are no requests.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduling

data class PlaybackRequestPlan(
    val decisions: Map<Int, PlaybackRequestDecision> = emptyMap(),
)
