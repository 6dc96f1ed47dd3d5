/*
 * Holds a vertical offset result, its clamp flag, and the current, proposed and max-rise values
 * behind it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class FootLockAwareMeshRecoveryRestoreOffset(
    val offsetY: Double,
    val clamped: Boolean,
    val currentOffsetY: Double,
    val proposedOffsetY: Double,
    val maxRiseDelta: Double,
    val frontLockActive: Boolean,
)
