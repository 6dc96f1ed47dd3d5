package cn.tallenia.spark_core.animation.rotation

/**
 * Names of the animation curves that tell how firmly each foot is planted (1 = locked to the
 * ground, 0 = swinging), and readers for them.
 */
object FootPhaseCurves {
    /**
     * Keys of the evaluated curve map. A misspelt key is never found, so it always reads as
     * planted (1).
     */
    const val LEFT_FOOT_LOCK = "foot_lock_l"
    const val RIGHT_FOOT_LOCK = "foot_lock_r"

    /** The lock weight of [foot] from the evaluated curves; a missing curve counts as planted. */
    fun getLockWeight(curves: Map<String, Float>, foot: Foot): Float = when (foot) {
        // An empty map reads as both feet planted, so canTriggerTurn passes.
        Foot.LEFT -> curves[LEFT_FOOT_LOCK]
        Foot.RIGHT -> curves[RIGHT_FOOT_LOCK]
    } ?: 1f

    /** A turn in place may start only while both feet are planted (lock weight at least one half). */
    fun canTriggerTurn(curves: Map<String, Float>): Boolean =
        getLockWeight(curves, Foot.LEFT) >= 0.5f && getLockWeight(curves, Foot.RIGHT) >= 0.5f
}
