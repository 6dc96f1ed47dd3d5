/*
 * Source, side and stage labels passed to the batch stall diagnostics.
 */
package cn.tallenia.spark_core.animation.anim

data class AnimationParallelStageContext(
    val source: String,
    val side: String,
    val stage: String
)
