package cn.velvatec.npc.ai.rotation

/** Root, body and head yaw in degrees. */
data class RotationPose(
    val rootYaw: Float,
    val bodyYaw: Float,
    val headYaw: Float,
) {
    fun yaw(axis: RotationAxis): Float = when (axis) {
        RotationAxis.ROOT -> rootYaw
        RotationAxis.BODY -> bodyYaw
        RotationAxis.HEAD -> headYaw
    }

    /**
     * Returns a new pose, so the core builds the tick's pose one axis at a time from the unchanged
     * start.
     */
    fun with(axis: RotationAxis, yaw: Float): RotationPose = when (axis) {
        RotationAxis.ROOT -> copy(rootYaw = yaw)
        RotationAxis.BODY -> copy(bodyYaw = yaw)
        RotationAxis.HEAD -> copy(headYaw = yaw)
    }
}

/** The pose of the last tick and of this tick, as the core computed them. */
data class RotationFrame(
    val previous: RotationPose,
    val current: RotationPose,
)
