/*
 * Carries one immutable snapshot of a published stair foot path, with its activity, version,
 * points, ground ends, edge and descent distances, effector roles, speed hint and reasons.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3

/**
 * Unknown distances default to NaN. frontEffectorId defaults to visualFoot, and
 * lastCompletedFrontEffectorId defaults to frontEffectorId.
 */
data class StairPathPublishState(
    val active: Boolean,
    val pathVersion: Long,
    val path: List<FootPathPoint>,
    val startGround: Vec3?,
    val endGround: Vec3?,
    val edgeWorld: Vec3? = null,
    val edgeDistance: Double = Double.NaN,
    val descentTriggerEdgeDistance: Double = Double.NaN,
    val descentInitialPlanarDistance: Double = Double.NaN,
    val visualFoot: String?,
    val frontEffectorId: String? = visualFoot,
    val rearEffectorId: String? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val assignmentReason: String? = null,
    val lastCompletedFrontEffectorId: String? = frontEffectorId,
    val speedHint: Double,
    val lastReason: String,
    val lastBlockedReason: String?
)
