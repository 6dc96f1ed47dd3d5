/*
 * Six directions: forward, backward, and a forward or backward variant for each side.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

enum class AlsHipsDirection {
    FORWARD,
    BACKWARD,
    LEFT_FORWARD,
    LEFT_BACKWARD,
    RIGHT_FORWARD,
    RIGHT_BACKWARD
}
