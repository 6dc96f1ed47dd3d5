package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 移动限制意图。
 */
data class MovementConstraintData(
    val suppressVanillaStepUp: Boolean = false,
    val freezeX: Boolean = false,
    val freezeY: Boolean = false,
    val freezeZ: Boolean = false,
    val customSweep: Boolean = false,
    val maxStepHeight: Double? = null,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
