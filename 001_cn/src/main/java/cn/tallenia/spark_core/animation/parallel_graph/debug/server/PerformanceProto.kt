package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf DTO for performance metrics.
 */
@Serializable
data class PerformanceProto(
    @ProtoNumber(1) val updateDuration: Long,
    @ProtoNumber(2) val evaluateDuration: Long,
    @ProtoNumber(3) val totalDuration: Long,
    @ProtoNumber(4) val activeNodeCount: Int,
    @ProtoNumber(5) val totalNodeCount: Int
)
