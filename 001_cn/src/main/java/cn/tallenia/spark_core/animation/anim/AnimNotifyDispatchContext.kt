package cn.tallenia.spark_core.animation.anim

/**
 * 本轮播放中一次 notify 发射时携带的语义化调度上下文。
 *
 * @property source 当次 notify 的调度来源语义标签。
 * @property requestToken 可选的播放请求 token。
 * @property triggerWeight 来源 clip/blend 在触发时刻的权重快照。
 * @property triggerWeightThreshold 当次 notify 配置的权重阈值。
 * @property sampleSource 发射此 notify 的采样源标识（clip id 或 blendSpace id）。
 * @property branching 是否因为运行期分支跳转而触发。
 * @property dispatchToEventBus 是否将事件继续派发到事件总线。
 *
 * 默认实例 [LEGACY_FALLBACK] 使用全部默认值。
 */
data class AnimNotifyDispatchContext(
    val source: AnimNotifyDispatchSource = AnimNotifyDispatchSource.LEGACY_FALLBACK,
    val requestToken: String? = null,
    val triggerWeight: Float? = null,
    val triggerWeightThreshold: Float? = null,
    val sampleSource: String? = null,
    val branching: Boolean = false,
    val dispatchToEventBus: Boolean = true,
) {
    /**
     * 当次 notify 的有效来源语义（综合考虑 [branching] 标记）。
     */
    val effectiveSource: AnimNotifyDispatchSource
        get() = if (branching) AnimNotifyDispatchSource.BRANCHING else source

    /**
     * Shared instance holding every default: LEGACY_FALLBACK source, no token, weights or sample
     * source, not branching, and events sent to the bus. Callers derive variants with copy()
     * because the fields are read-only.
     */
    companion object {
        /**
         * 历史入口 / 测试直调时使用的默认上下文。
         */
        val LEGACY_FALLBACK = AnimNotifyDispatchContext()
    }
}
