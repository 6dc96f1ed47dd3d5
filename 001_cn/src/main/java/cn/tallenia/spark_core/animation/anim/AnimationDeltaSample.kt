/*
 * Carries one frame's delta times along with the physics ticks, game ticks and step counts they
 * came from, plus separate reason strings for the delta and timeline results.
 */
package cn.tallenia.spark_core.animation.anim

internal data class AnimationDeltaSample(
    val deltaTimeSeconds: Float,
    val timelineDeltaTimeSeconds: Float,
    val currentPhysicsTick: Int?,
    val previousPhysicsTick: Int?,
    val rawElapsedSteps: Int?,
    val elapsedSteps: Int?,
    val reason: String,
    val gameTick: Long?,
    val previousGameTick: Long?,
    val rawElapsedGameTicks: Long?,
    val timelineFrameSteps: Int?,
    val timelineCatchUpFrames: Int,
    val timelineReason: String
)
