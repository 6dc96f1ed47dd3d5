/*
 * Holds the process-wide local backward-walk mode, kept at 0 (default) or 1 (alternate) because
 * each write goes through normalize, which sends NaN, infinities and values below 0.5 to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * 本地向后走动画模式参数。
 */
object LocomotionBackwardWalkMode {
    const val PARAM_NAME = "locomotion_backward_walk_mode"
    const val DEFAULT_MODE = 0f
    const val ALTERNATE_MODE = 1f

    @Volatile
    private var localMode = DEFAULT_MODE

    /** 当前本地向后走动画模式。 */
    fun localMode(): Float = localMode

    /** 设置并返回归一化后的本地向后走动画模式。 */
    fun setLocalMode(mode: Float): Float {
        localMode = normalize(mode)
        return localMode
    }

    /** 切换本地向后走动画模式。 */
    fun toggleLocalMode(): Float = setLocalMode(if (localMode >= 0.5f) DEFAULT_MODE else ALTERNATE_MODE)

    /** 将外部输入归一化为 0 或 1。 */
    fun normalize(mode: Float): Float = if (mode.isFinite() && mode >= 0.5f) ALTERNATE_MODE else DEFAULT_MODE
}
