package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * 更新阶段数据
 */
@Serializable
data class UpdatePhaseProto(
    @ProtoNumber(1) val activeNodes: List<String> = emptyList(),
    @ProtoNumber(2) val nodeWeights: Map<String, Float> = emptyMap(),
    @ProtoNumber(3) val nodeStates: Map<String, NodeStateProto> = emptyMap(),
    @ProtoNumber(4) val duration: Long = 0)
