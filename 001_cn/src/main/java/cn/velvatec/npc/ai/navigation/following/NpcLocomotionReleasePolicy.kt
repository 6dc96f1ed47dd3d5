package cn.velvatec.npc.ai.navigation.following

/**
 * How long a released path move stays visible: only root-motion movement holds it, so the
 * animation can coast out of the move; vanilla movement stops at once.
 */
object NpcLocomotionReleasePolicy {
    /**
     * Three ticks, 0.15 seconds at 20 ticks a second.
     */
    private const val ROOT_MOTION_RELEASE_HOLD_TICKS = 3L

    fun pathReleaseHoldTicks(rootMotionPlanar: Boolean): Long =
        if (rootMotionPlanar) ROOT_MOTION_RELEASE_HOLD_TICKS else 0L
}
