package cn.tallenia.spark_core.animation.rotation

/** A foot of a two-legged skeleton. */
enum class Foot {
    /**
     * FootPhaseCurves reads a separate lock curve for each of these.
     */
    LEFT,
    RIGHT
}
