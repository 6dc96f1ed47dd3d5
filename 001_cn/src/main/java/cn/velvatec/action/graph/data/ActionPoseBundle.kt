package cn.velvatec.action.graph.data

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData

/** Action pose carrier: the incoming animation data plus its pose samples. */
data class ActionPoseBundle(
    val incoming: ActiveAnimationData,
    val samples: List<ActionPoseSample>,
)
