package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * The trimmed, non-blank parameter values read for one choice (name to value, in parameter
 * order) and the animation the matcher chose from them.
 */
internal data class DamagedAnimationSelection(
    val parameterValues: List<Pair<String, String>>,
    val match: DamagedAnimationMatchResult,
)
