/*
 * Describes one node's output as a protobuf message. Fields 2 and 3 default to null, so a message
 * may carry either one, both or neither.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class NodeOutputProto(
    @ProtoNumber(1) val nodeId: String,
    @ProtoNumber(2) val pose: PoseDataProto? = null,
    @ProtoNumber(3) val rootMotion: RootMotionProto? = null
)
