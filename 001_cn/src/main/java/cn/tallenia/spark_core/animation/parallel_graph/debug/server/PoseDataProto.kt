package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf DTO for pose data.
 */
@Serializable
data class PoseDataProto(
    @ProtoNumber(1) val boneCount: Int,
    @ProtoNumber(2) val space: String
)
