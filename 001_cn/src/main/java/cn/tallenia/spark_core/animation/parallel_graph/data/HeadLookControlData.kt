/*
 * Stores a head-look animation weight and exposes it limited to 0..1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 头部指向控制的动画权重。
 */
data class HeadLookControlData(
    val animationWeight: Float = 0f
) {
    /**
     * Clamped on every read, so a stored 1.5 reads as 1 and -0.2 as 0.
     */
    val animationInfluence: Float
        get() = animationWeight.coerceIn(0f, 1f)

    companion object {
        // NaN or infinite input yields 0; finite input is clamped, so 2.0 becomes 1.0.
        fun fromInfluence(influence: Float): HeadLookControlData {
            return HeadLookControlData(
                animationWeight = if (influence.isFinite()) influence.coerceIn(0f, 1f) else 0f
            )
        }
    }
}
