/*
 * Plain settings holder for clamping and rate-limited smoothing of a stride scale, with separate
 * rates for rising and falling values; both steps default to off.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes.stride

/**
 * 步幅缩放修饰：先夹紧到 [clampMin]..[clampMax]，再按升降各自的速度平滑（见 [StrideScaleModifierState]）。
 */
data class StrideScaleModifier(
    val clampEnabled: Boolean = false,
    val clampMin: Float = 0f,
    val clampMax: Float = 1f,
    val interpEnabled: Boolean = false,
    val interpSpeedIncreasing: Float = 10f,
    val interpSpeedDecreasing: Float = 10f,
) {
    companion object {
        /** 不夹紧、不平滑：目标缩放原样通过。 */
        val DEFAULT = StrideScaleModifier()
    }
}
