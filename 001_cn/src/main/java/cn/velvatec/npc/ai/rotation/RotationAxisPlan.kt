package cn.velvatec.npc.ai.rotation

/** What an axis does this tick and for whom; [requestId] is null when the scene, not a request, drives it. */
sealed class RotationAxisPlan {
    abstract val owner: String
    abstract val requestId: Long?
    abstract val targetYaw: Float
    abstract val direction: RotationDirection
    abstract val type: RotationRequestType

    /**
     * Runs from the yaw the axis had on its first executed tick and reaches targetYaw after
     * durationTicks. The core then drops the axis.
     */
    data class OneShot(
        override val owner: String,
        override val requestId: Long?,
        override val targetYaw: Float,
        override val direction: RotationDirection,
        val durationTicks: Int,
    ) : RotationAxisPlan() {
        override val type: RotationRequestType get() = RotationRequestType.ONE_SHOT
    }

    /**
     * Each tick it moves at most speedDegreesPerTick toward targetYaw, and never completes. The
     * core treats a negative speed as zero.
     */
    data class Continuous(
        override val owner: String,
        override val requestId: Long?,
        override val targetYaw: Float,
        override val direction: RotationDirection,
        val speedDegreesPerTick: Float,
    ) : RotationAxisPlan() {
        override val type: RotationRequestType get() = RotationRequestType.CONTINUOUS
    }
}

/**
 * The plans of one tick. [executionOrder] lists the planned axes leading first; [dominantDirection]
 * is the way the leading axis that still has to turn goes, named in [directionSource].
 */
data class RotationPlan(
    val axes: Map<RotationAxis, RotationAxisPlan>,
    val executionOrder: List<RotationAxis>,
    val dominantDirection: RotationDirection?,
    val directionSource: String,
)

/**
 * Reported once, on the tick a one-shot axis finishes. Continuous axes never produce one.
 */
data class RotationAxisCompletion(
    val requestId: Long,
    val axis: RotationAxis,
)

data class RotationCoreTickResult(
    val plan: RotationPlan,
    val frame: RotationFrame,
    val changedAxes: Set<RotationAxis>,
    val completedAxes: List<RotationAxisCompletion>,
)
