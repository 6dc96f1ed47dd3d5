package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf 序列化用的四元数
 */
@Serializable
data class QuaternionProto(
    @ProtoNumber(1) val x: Float,
    @ProtoNumber(2) val y: Float,
    @ProtoNumber(3) val z: Float,
    @ProtoNumber(4) val w: Float
)
