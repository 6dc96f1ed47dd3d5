/*
 * One resolve result, whose steps convert to seconds at a fixed 60 per second.
 */
package cn.tallenia.spark_core.animation.anim

/**
 * 一次动画时间线推进采样.
 *
 * [frameSteps] 已包含追帧帧数；[catchUpFrames] 仅表示相对渲染帧多推进的60Hz帧数。
 */
data class AnimationTimelineDeltaSample(
    val frameSteps: Int,
    val catchUpFrames: Int,
    val currentGameTick: Long?,
    val previousGameTick: Long?,
    val rawElapsedGameTicks: Long?,
    val reason: String
) {
    /**
     * 2 steps give 0.0333 s.
     */
    val deltaTimeSeconds: Float get() = frameSteps / 60f
}
