/*
 * Holds a snapshot of one foot's PredictIk overlay state: ground points, path point lists, step
 * progress, blocking and gating reasons, forced-lock target and color. hasData decides whether the
 * snapshot carries anything drawable.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3

data class PredictIkFootOverlayDiagnostics(
    val side: String,
    val supportId: String?,
    val startGround: Vec3?,
    val targetGround: Vec3?,
    val activePoints: List<PredictIkOverlayPathPoint>,
    val cachedPoints: List<PredictIkOverlayPathPoint>,
    val displayPoints: List<PredictIkOverlayPathPoint>,
    val stepProgress: Float?,
    val pathVersion: Long?,
    val movementWindowActive: Boolean,
    val predictPathEnabled: Boolean?,
    val pathBlockedReason: String?,
    val raisedProbe: Boolean?,
    val targetDistance: Double?,
    val pathStartDistance: Double?,
    val heightDelta: Double?,
    val directHeightDelta: Double?,
    val forcedLockActive: Boolean,
    val forcedLockWorldTarget: Vec3?,
    val gateReason: String,
    val color: Int
) {
    /**
     * Since && binds tighter than ||, the lock counts only when it is active and has a world
     * target. displayPoints, stepProgress and the distances are never consulted, so a snapshot
     * holding only displayPoints reports false.
     */
    fun hasData(): Boolean =
        supportId != null || startGround != null || targetGround != null || activePoints.isNotEmpty() ||
            cachedPoints.isNotEmpty() || forcedLockActive && forcedLockWorldTarget != null
}
