/*
 * Outcome of a stair probe; stairs count as detected only when detectedStep is non-null, and the
 * detected height reads as 0 otherwise.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

data class StairProbeResult(
    val detectedStep: StairProbeDetectedStep? = null,
    val forwardProbeUsed: Float = 0f,
    val edgeDistance: Double = Double.NaN
) {
    val stairsDetected: Boolean
        get() = detectedStep != null

    val detectedStepHeight: Float
        get() = detectedStep?.stepHeight ?: 0f
}
