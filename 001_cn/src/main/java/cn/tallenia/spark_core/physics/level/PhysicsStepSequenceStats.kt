package cn.tallenia.spark_core.physics.level

/**
 * 物理时序统计快照
 */
data class PhysicsStepSequenceStats(
    val worldEpoch: Long,
    val epochOpen: Boolean,
    val nextRequestSequence: Long,
    val lastAcceptedRequestSequence: Long,
    val lastCompletedRequestSequence: Long,
    val physicsStepSequence: Long,
    val coalescedRequestCount: Long,
    val maxObservedRequestLagNanos: Long,
    val staleRequestCount: Long,
    val rejectedRequestCount: Long,
    val failedBatchCount: Long
)
