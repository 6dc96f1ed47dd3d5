/*
 * Lists the four phases a graph execution can run in.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

enum class GraphExecutionPhase {
    UPDATE,
    PRE_POSE,
    RIG_PASS,
    POST_IK,
}
