package cn.tallenia.spark_core.animation.anim

/**
 * notify 发射的来源语义标签，用于区分"同一个 notify 名来自 clip 还是 blendSpace"、
 * "是正常顺序推进还是运行期分支跳转触发"等场景。
 *
 * @property id 来源的稳定字符串标识。
 */
enum class AnimNotifyDispatchSource(val id: String) {
    /**
     * 由单 clip 播放队列的关键帧驱动。
     */
    QUEUED_CLIP("queued_clip"),

    /**
     * 由 blendSpace 播放队列的关键帧驱动。
     */
    QUEUED_BLENDSPACE("queued_blendspace"),

    /**
     * 因运行期分支跳转而触发的 notify。
     */
    BRANCHING("branching"),

    /**
     * 历史兜底来源（默认上下文使用）。
     */
    LEGACY_FALLBACK("legacy_fallback"),
}
