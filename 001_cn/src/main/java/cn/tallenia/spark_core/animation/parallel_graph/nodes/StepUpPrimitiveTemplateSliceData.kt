package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import net.minecraft.world.phys.Vec3

/**
 * 迈台原始模板切片数据。
 */
data class StepUpPrimitiveTemplateSliceData(
    val targetGround: Vec3,
    val edgeWorld: Vec3?,
    val edgeDistance: Double,
    val heightDelta: Double,
    val pathVersion: Long,
    val pathSignature: String,
    val frontEffectorId: String,
    val rearEffectorId: String,
    val speedHint: Double,
    val phaseDurationSec: Double,
    val targetHoldTicksRemaining: Int,
    val recentRejected: Boolean,
    val entryLockActive: Boolean,
    val movementWindowActive: Boolean,
    val path: PathData,
    val meshEnvelope: Map<String, Any?>,
    val typedCommands: List<GraphCommand>,
)
