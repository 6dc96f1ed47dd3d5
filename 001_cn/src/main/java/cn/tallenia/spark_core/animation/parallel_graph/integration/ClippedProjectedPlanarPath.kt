/*
 * Holds two lists of foot path points and a float step-progress end value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.predictik.FootPathPoint

data class ClippedProjectedPlanarPath(
    val points: List<FootPathPoint>,
    val movementPoints: List<FootPathPoint>,
    val observedStepProgressEnd: Float,
)
