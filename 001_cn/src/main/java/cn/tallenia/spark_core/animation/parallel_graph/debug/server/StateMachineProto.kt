/*
 * Holds a snapshot of one state machine for protobuf encoding through kotlinx.serialization, with
 * a fixed proto number on each field that must stay stable for already-encoded data to decode.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Every field has a default, so a message that lacks a field still decodes: a null state id, empty
 * collections and zero elapsed time.
 */
@Serializable
data class StateMachineProto(
    @ProtoNumber(1) val currentStateId: String? = null,
    @ProtoNumber(2) val stateWeights: Map<String, Float> = emptyMap(),
    @ProtoNumber(3) val activeTransitions: List<TransitionProto> = emptyList(),
    @ProtoNumber(4) val stateElapsedTime: Float = 0f,
    @ProtoNumber(5) val perBoneBlendData: List<PerBoneBlendEntry> = emptyList()
)
