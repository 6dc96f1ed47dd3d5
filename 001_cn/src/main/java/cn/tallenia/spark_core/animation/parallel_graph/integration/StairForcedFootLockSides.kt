/*
 * Records which feet are forced into a lock; the label reports "both" whenever both flags are set.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

/**
 * 左右脚强制锁定的侧别，label 给出可读名称。
 */
data class StairForcedFootLockSides(
    val left: Boolean,
    val right: Boolean,
) {
    val label: String
        get() = when {
            left && right -> "both"
            left -> "left"
            right -> "right"
            else -> "none"
        }
}
