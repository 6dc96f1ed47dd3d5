/*
 * Selects how the mid joint of a virtual chain is derived.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * 虚拟骨链理解模式。
 */
enum class VirtualIkMode {
    STRAIGHT_FROM_SPAN,
    BENT_FROM_MID,
    EXPLICIT_POINTS,
}
