/*
 * Movement input as two axis values plus key flags; EMPTY has both axes zero and every flag false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import kotlin.math.sqrt

public data class InputSnapshot(
    val forwardAxis: Float = 0.0F,
    val leftAxis: Float = 0.0F,
    val forward: Boolean = false,
    val backward: Boolean = false,
    val left: Boolean = false,
    val right: Boolean = false,
    val jump: Boolean = false,
    val sneak: Boolean = false,
    val sprint: Boolean = false,
) {
    /**
     * Euclidean length of the two axes, e.g. forward 0.6 and left 0.8 give 1.0; the result is not
     * clamped.
     */
    val magnitude: Float
        get() = sqrt((forwardAxis * forwardAxis) + (leftAxis * leftAxis))

    public companion object {
        public val EMPTY: InputSnapshot = InputSnapshot()
    }
}
