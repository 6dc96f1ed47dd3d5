package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * 单 tick 的移动意图快照。
 */
data class LocomotionIntentSnapshot(
    val active: Boolean,
    val recentlyMoving: Boolean,
    val desiredYawDeg: Float,
    val shouldUseMovingRotation: Boolean,
    val releaseTicks: Int,
    val magnitude: Float,
    val stopActive: Boolean,
    val stopElapsedTicks: Int,
    val blendForwardAxis: Float,
    val blendLeftAxis: Float,
    val idleFacingYawDeg: Float,
    val idleFacingForwardAxis: Float,
    val idleFacingLeftAxis: Float,
)
