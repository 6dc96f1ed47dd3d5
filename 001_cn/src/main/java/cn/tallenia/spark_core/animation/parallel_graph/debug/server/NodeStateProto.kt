/*
 * Protobuf-serializable debug snapshot of one graph node: its identity, activity, final weight,
 * optional state machine and extra string data.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * ProtoNumber tags set the wire field numbers, so changing them breaks decoding between peers.
 */
@Serializable
data class NodeStateProto(
    @ProtoNumber(1) val nodeId: String,
    @ProtoNumber(2) val nodeType: String,
    @ProtoNumber(3) val implId: String = "",
    @ProtoNumber(4) val isActive: Boolean,
    @ProtoNumber(5) val weight: Float, // 节点最终权重
    @ProtoNumber(6) val stateMachine: StateMachineProto? = null,
    @ProtoNumber(7) val customData: Map<String, String> = emptyMap(), // 节点特定的调试数据
)
