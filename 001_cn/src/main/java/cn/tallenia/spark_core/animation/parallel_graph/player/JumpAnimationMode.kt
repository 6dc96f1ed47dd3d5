/*
 * Holds a process-wide local jump animation mode that stays at 0 (staged) or 1 (single clip),
 * since every write passes through normalize; toggling flips it, and callers push the result to
 * the graph parameter named PARAM_NAME.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * spark_core 的本地起跳动画模式参数。
 */
object JumpAnimationMode {
    const val PARAM_NAME = "jumpAnimationMode"
    const val STAGED_MODE = 0f
    const val SINGLE_CLIP_MODE = 1f

    @Volatile
    private var localMode = STAGED_MODE

    /**
     * 当前本地起跳动画模式。
     */
    fun localMode(): Float = localMode

    /**
     * 设置并返回归一化后的本地起跳动画模式。
     */
    fun setLocalMode(mode: Float): Float {
        // normalize maps NaN and infinities to 0, so 0.7 gives 1 and 0.3 gives 0.
        localMode = normalize(mode)
        return localMode
    }

    /**
     * 切换本地起跳动画模式。
     */
    fun toggleLocalMode(): Float = setLocalMode(if (localMode >= 0.5f) STAGED_MODE else SINGLE_CLIP_MODE)

    /**
     * 将外部输入归一化为 0 或 1。
     */
    fun normalize(mode: Float): Float = if (mode.isFinite() && mode >= 0.5f) SINGLE_CLIP_MODE else STAGED_MODE

    /**
     * 返回调试日志使用的模式标签。
     */
    fun label(mode: Float): String = if (normalize(mode) >= 0.5f) "single_clip" else "staged"
}
