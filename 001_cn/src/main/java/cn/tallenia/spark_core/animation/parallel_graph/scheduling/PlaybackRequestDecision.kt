/*
 * Scheduler outcome per request id; the defaults describe a request that was never a candidate.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduling

data class PlaybackRequestDecision(
    val id: Int,
    val active: Boolean = false,
    val visible: Boolean = false,
    val restartThisFrame: Boolean = false,
    val sequence: Long = 0L,
    val releaseReason: String = "",
)
