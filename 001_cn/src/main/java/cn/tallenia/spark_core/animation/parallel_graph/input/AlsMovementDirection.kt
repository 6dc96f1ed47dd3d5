/*
 * The four movement directions that AlsMovementDirectionResolver picks from a view-relative yaw
 * angle.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

enum class AlsMovementDirection {
    FORWARD,
    BACKWARD,
    LEFT,
    RIGHT
}
