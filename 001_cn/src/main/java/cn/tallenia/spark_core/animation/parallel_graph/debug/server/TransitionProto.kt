/*
 * Protobuf-serializable record of a transition between two state ids; each field has a fixed
 * ProtoNumber tag, and only blendMode is optional, defaulting to null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TransitionProto(
    @ProtoNumber(1) val fromStateId: String,
    @ProtoNumber(2) val toStateId: String,
    @ProtoNumber(3) val alpha: Float,
    @ProtoNumber(4) val logicType: String,
    @ProtoNumber(5) val blendMode: String? = null
)
