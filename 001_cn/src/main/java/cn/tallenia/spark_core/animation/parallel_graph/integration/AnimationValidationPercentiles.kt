/*
 * Holds three nanosecond timing values labelled p50, p95 and p99.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

data class AnimationValidationPercentiles(
    val p50Nanos: Long,
    val p95Nanos: Long,
    val p99Nanos: Long,
)
