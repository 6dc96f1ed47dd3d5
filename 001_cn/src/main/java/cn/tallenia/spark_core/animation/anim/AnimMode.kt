package cn.tallenia.spark_core.animation.anim

/**
 * What drives an animatable's pose: directly played animations, or a parallel animation graph.
 */
enum class AnimMode {
    ANIMATION,
    /**
     * The pose comes from the parallel animation graph instead of direct playback.
     */
    PARALLEL_GRAPH
}
