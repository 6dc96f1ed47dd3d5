/*
 * Serializable record, with protobuf field numbers, holding one bone's name and its float weight
 * per state; the weights default to empty.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class PerBoneBlendEntry(
    @ProtoNumber(1) val boneName: String,
    @ProtoNumber(2) val stateWeights: Map<String, Float> = emptyMap(),
)
