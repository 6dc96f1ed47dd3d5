/*
 * Two named reinitialization options; no behavior is attached to them here.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

enum class FixedSampleReinitializationBehavior {
    EXPLICIT_TIME,
    START_POSITION,
}
