package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf 格式的帧数据
 *
 * 使用 ProtoNumber 注解指定字段编号
 */
@Serializable
data class FrameDataProto(
    @ProtoNumber(1) val frameId: Long,
    @ProtoNumber(2) val timestamp: Long,
    @ProtoNumber(3) val graphId: String,
    @ProtoNumber(4) val entityId: Int,
    @ProtoNumber(5) val context: ContextProto,
    @ProtoNumber(6) val updatePhase: UpdatePhaseProto,
    @ProtoNumber(7) val evaluatePhase: EvaluatePhaseProto,
    @ProtoNumber(8) val performance: PerformanceProto
)
