/*
 * Holds one stride-alignment result: whether the scale applies, the scale chosen, the inputs used
 * to reach it, and why it is inactive.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

internal data class TargetStrideAlignDecision(
    val active: Boolean,
    val strideScaleMode: String,
    val manualStrideScale: Float,
    val remainingDistance: Float,
    val nextStepDistance: Float,
    val frontFootInWindow: Boolean,
    val detectionWindow: Float = 0f,
    val shortenProgress: Float = 0f,
    val rawScale: Float = 1f,
    val inactiveReason: String? = null,
)
