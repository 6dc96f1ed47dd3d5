package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput

private fun NodeOutput?.mixerPlaybackData(): ActiveAnimationData? {
    val output = this ?: return null
    // Any output that carries a contribution weight is not treated as playback data, so it yields
    // null.
    if (output.contributionWeight != null) {
        return null
    }
    return ActiveAnimationData.fromAny(output.anyValue)
}
