/*
 * Runtime counters over an interval; any positive GC count or GC time marks a collection as
 * observed.
 */
package cn.tallenia.spark_core.animation.anim

internal data class AnimationBatchRuntimeDelta(
    val gcCount: Long,
    val gcTimeMillis: Long,
    val heapUsedBytes: Long,
) {
    val gcObserved: Boolean
        get() = gcCount > 0L || gcTimeMillis > 0L
}
