package cn.velvatec.npc.ai.rotation

/** What one axis of a request asks for: a turn to [targetYaw] that ends, or one that keeps following it. */
sealed class RotationAxisRequest {
    abstract val targetYaw: Float
    /**
     * LEFT or RIGHT forces that side even when the other way is shorter, so the turn can exceed
     * 180 degrees.
     */
    abstract val direction: RotationDirection

    /** Reaches [targetYaw] in [durationTicks] ticks (0: at once), then the axis is done. */
    data class OneShot(
        override val targetYaw: Float,
        val durationTicks: Int,
        override val direction: RotationDirection = RotationDirection.SHORTEST,
    ) : RotationAxisRequest()

    /** Turns toward [targetYaw] at most [speedDegreesPerTick] a tick for as long as the request lives. */
    data class Continuous(
        override val targetYaw: Float,
        val speedDegreesPerTick: Float,
        override val direction: RotationDirection = RotationDirection.SHORTEST,
    ) : RotationAxisRequest()
}
