package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3

data class PredictIkOverlayDiagnostics(
    val detectDistance: Double,
    val pathStartDistance: Double,
    val prealignActive: Boolean,
    val prealignSide: String?,
    val prealignReason: String?,
    val prealignPlayRate: Float?,
    val prealignRootMotionScale: Float?,
    val prealignRemainingDistance: Double?,
    val rootMotionTakeoverActive: Boolean,
    val focusedSide: String?,
    val entityPosition: Vec3,
    val stairPath: StairPathOverlayDiagnostics?,
    val left: PredictIkFootOverlayDiagnostics,
    val right: PredictIkFootOverlayDiagnostics,
) {
    /**
     * A null stairPath counts as no data, as does one whose hasData is false; prealignActive alone
     * is enough even when both feet report nothing.
     */
    fun hasAnyData(): Boolean =
        left.hasData() || right.hasData() || prealignActive || stairPath?.hasData() == true

    /**
     * A null focusedSide never matches any side, and the match ignores case, so "LEFT" and "left"
     * both count.
     */
    fun isFocusedSide(side: String): Boolean = focusedSide.equals(side, ignoreCase = true)
}
