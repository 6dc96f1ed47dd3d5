package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf form of one executed layer: its index, the ids of its nodes and its duration in
 * nanoseconds.
 */
@Serializable
data class LayerExecutionProto(
    @ProtoNumber(1) val layerIndex: Int,
    @ProtoNumber(2) val nodeIds: List<String> = emptyList(),
    @ProtoNumber(3) val duration: Long = 0L,
)
