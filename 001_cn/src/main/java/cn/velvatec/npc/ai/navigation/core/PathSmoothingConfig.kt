package cn.velvatec.npc.ai.navigation.core

/**
 * Smoothing while following: with [enableRuntime] the follower skips ahead to the farthest of the
 * next [maxLoSJumpAhead] nodes in plain sight.
 */
data class PathSmoothingConfig(
    val enableRuntime: Boolean,
    val maxLoSJumpAhead: Int,
    val allowWaterLoS: Boolean,
) {
    companion object {
        /**
         * Looks up to four nodes ahead.
         */
        @JvmField
        val DEFAULT = PathSmoothingConfig(enableRuntime = true, maxLoSJumpAhead = 4, allowWaterLoS = false)
    }
}
