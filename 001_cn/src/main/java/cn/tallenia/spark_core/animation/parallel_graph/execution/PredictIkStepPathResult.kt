/*
 * Holds a computed step path: its anchor and launch inputs, start and end ground points, the
 * sampled points and the total length.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3

data class PredictIkStepPathResult(
    val anchorGround: Vec3,
    val launchWorld: Vec3,
    val startGround: Vec3,
    val endGround: Vec3,
    val points: List<FootPathPoint>,
    val totalLength: Double
)
