package cn.tallenia.spark_core.animation.anim

/**
 * 动画 batch 附近的 Java runtime 压力快照。
 *
 * GC 数据用于区分“大量 GC 已发生”和“正常执行中”；堆占用仅用于辅助判断上下文，
 * 不能单独作为根因结论。
 */
internal data class AnimationBatchRuntimeSnapshot(
    val gcCount: Long,
    val gcTimeMillis: Long,
    val heapUsedBytes: Long
) {
    /**
     * 计算 batch 生命周期内的运行时增量。
     *
     * 平台若不暴露 GC 计数，保持 -1，避免把平台缺失误记为“没有 GC”。
     */
    fun deltaTo(end: AnimationBatchRuntimeSnapshot): AnimationBatchRuntimeDelta = AnimationBatchRuntimeDelta(
        gcCount = metricDelta(gcCount, end.gcCount),
        gcTimeMillis = metricDelta(gcTimeMillis, end.gcTimeMillis),
        heapUsedBytes = end.heapUsedBytes - heapUsedBytes
    )

    /**
     * A negative side means the platform gave no figure, so the delta stays -1; otherwise it is
     * clamped at 0, e.g. start 10, end 7 gives 0 instead of -3.
     */
    private fun metricDelta(start: Long, end: Long): Long = when {
        start < 0L || end < 0L -> -1L
        else -> (end - start).coerceAtLeast(0L)
    }
}
