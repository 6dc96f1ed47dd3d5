package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * Where the stair path target of a frame came from: this frame's raw probe, the prealign probe,
 * the latch held from an earlier frame, or nowhere.
 */
enum class StairTargetSource {
    /**
     * Renaming a constant changes logValue and so the traced and published text.
     */
    RAW,
    PREALIGN,
    LATCHED,
    NONE;

    /** Lower-case name for trace lines and published state. */
    val logValue: String
        get() = name.lowercase()
}
