/*
 * Bundles one snapshot of stair-path debug state (flags, stage, ground anchors, point lists,
 * progress values and a color) for an overlay, with hasData reporting whether the snapshot has
 * anything to show.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3

data class StairPathOverlayDiagnostics(
    val active: Boolean,
    val takeoverActive: Boolean,
    val holdActive: Boolean,
    val recoveryPoseActive: Boolean,
    val stage: String?,
    val stageProgress: Float?,
    val visualFoot: String?,
    val prealignActive: Boolean,
    val entityStartGround: Vec3?,
    val prealignEntryGround: Vec3?,
    val prealignStartGround: Vec3?,
    val prealignTargetGround: Vec3?,
    val startGround: Vec3?,
    val endGround: Vec3?,
    val prealignPoints: List<PredictIkOverlayPathPoint>,
    val activePoints: List<PredictIkOverlayPathPoint>,
    val cachedPoints: List<PredictIkOverlayPathPoint>,
    val displayPoints: List<PredictIkOverlayPathPoint>,
    val progress: Float?,
    val recoveryProgress: Float?,
    val pathVersion: Long?,
    val lastReason: String?,
    val lastBlockedReason: String?,
    val color: Int,
) {
    /**
     * True when any of the five flags is set, any prealign, start or end ground is non-null, or
     * any of the prealign, active or cached point lists is non-empty; displayPoints,
     * entityStartGround, stage, progress and reason fields are not checked, so a snapshot with
     * only displayPoints returns false.
     */
    fun hasData(): Boolean {
        return active ||
            takeoverActive ||
            holdActive ||
            recoveryPoseActive ||
            prealignActive ||
            prealignEntryGround != null ||
            prealignStartGround != null ||
            prealignTargetGround != null ||
            prealignPoints.isNotEmpty() ||
            startGround != null ||
            endGround != null ||
            activePoints.isNotEmpty() ||
            cachedPoints.isNotEmpty()
    }
}
