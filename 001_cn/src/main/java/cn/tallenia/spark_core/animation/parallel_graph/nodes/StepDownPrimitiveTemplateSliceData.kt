/*
 * Holds one step-down slice as an immutable value. It carries lower support ground and edge
 * geometry, segment distances and phase durations, path version and signature, front and rear
 * effector ids, window flags, and the path with its typed commands.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import net.minecraft.world.phys.Vec3

/**
 * Only edgeWorld and remainingContactLength may be null. Data class equality compares every field,
 * including the path, the meshEnvelope map and the typedCommands list.
 */
data class StepDownPrimitiveTemplateSliceData(
    val lowerSupportGround: Vec3,
    val edgeWorld: Vec3?,
    val edgeDistance: Double,
    val triggerEdgeDistance: Double,
    val heightDelta: Double,
    val collisionHalfLength: Double,
    val remainingContactFraction: Double,
    val remainingContactLength: Double?,
    val descentInitialPlanarDistance: Double,
    val upperSegmentDistance: Double,
    val slopeSegmentDistance: Double,
    val pressDurationSec: Double,
    val slopeDurationSec: Double,
    val phaseDurationSec: Double,
    val pathVersion: Long,
    val pathSignature: String,
    val frontEffectorId: String,
    val rearEffectorId: String,
    val speedHint: Double,
    val targetHoldTicksRemaining: Int,
    val contactWindowActive: Boolean,
    val movementWindowActive: Boolean,
    val path: PathData,
    val meshEnvelope: Map<String, Any?>,
    val typedCommands: List<GraphCommand>
)
