/*
 * Records one evaluation phase of the graph for debugging, encoded as protobuf through kotlinx
 * serialization.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Every field has a default, so a message missing any field still decodes; the ProtoNumber tags
 * identify fields on the wire, so renumbering breaks older encoded data.
 */
@Serializable
data class EvaluatePhaseProto(
    @ProtoNumber(1) val executionLayers: List<LayerExecutionProto> = emptyList(),  // 执行层列表
    @ProtoNumber(2) val nodeOutputs: Map<String, NodeOutputProto> = emptyMap(),    // 节点 ID -> NodeOutput 的映射
    @ProtoNumber(3) val finalPose: PoseDataProto? = null,                          // 最终姿态输出
    @ProtoNumber(4) val rootMotion: RootMotionProto? = null,                       // Root Motion 增量
    @ProtoNumber(5) val duration: Long = 0L,                                        // 执行耗时
    @ProtoNumber(6) val parallelMode: String = "",                                  // 使用的并行模式
)
