/*
 * Only ONE_SHOT requests get restartThisFrame, when visible and requested.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduling

enum class PlaybackRequestKind {
    SUSTAINED,
    ONE_SHOT,
}
