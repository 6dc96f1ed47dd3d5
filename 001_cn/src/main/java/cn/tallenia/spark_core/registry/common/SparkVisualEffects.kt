/*
 * Creates one instance of each visual effect renderer and gathers them in a list for iteration.
 */
package cn.tallenia.spark_core.registry.common

import cn.tallenia.spark_core.visual_effect.VisualEffectRenderer
import cn.tallenia.spark_core.visual_effect.rootmotion.RootMotionTrajectoryDebugRenderer
import cn.tallenia.spark_core.visual_effect.shape.ShapeRenderer
import cn.tallenia.spark_core.visual_effect.trail.BladeTrailRenderer
import cn.tallenia.spark_core.visual_effect.warp.WarpTargetRenderer

/**
 * The client visual effects of spark_core; [ALL] are ticked and drawn by the visual effect ticker.
 */
object SparkVisualEffects {
    @JvmField
    val TRAIL = BladeTrailRenderer()

    @JvmField
    val WARP_TARGET = WarpTargetRenderer()

    @JvmField
    val ROOT_MOTION_TRAJECTORY = RootMotionTrajectoryDebugRenderer()

    @JvmField
    val SHAPE = ShapeRenderer()

    /**
     * Holds the same instances as the fields above, so any state reached through either is shared;
     * a renderer that is declared but not listed here is not in ALL.
     */
    @JvmField
    val ALL: List<VisualEffectRenderer> = listOf(TRAIL, WARP_TARGET, ROOT_MOTION_TRAJECTORY, SHAPE)
}
