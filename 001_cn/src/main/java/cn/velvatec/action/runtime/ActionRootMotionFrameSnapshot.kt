/*
 * Holds one frame's root motion data with its range count and revision.
 */
package cn.velvatec.action.runtime

import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData

data class ActionRootMotionFrameSnapshot(
    val rootMotion: RootMotionData,
    val rangeCount: Int,
    val revision: Long
)
