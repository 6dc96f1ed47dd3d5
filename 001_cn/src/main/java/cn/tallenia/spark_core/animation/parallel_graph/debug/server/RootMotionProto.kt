package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf 序列化用的Root Motion数据
 */
@Serializable
data class RootMotionProto(
    @ProtoNumber(1) val translation: Vec3Proto,
    @ProtoNumber(2) val rotation: QuaternionProto
)
