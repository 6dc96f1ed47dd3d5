package cn.velvatec.npc.ai.rotation

/**
 * What the entity is doing this tick: whether it has something to look at, and whether it moves
 * and toward which yaw. Axes no request holds follow the movement yaw while moving.
 */
data class RotationScene(
    val hasTarget: Boolean,
    val moving: Boolean,
    val movementYaw: Float?,
)

/** Default turn rates in degrees per tick. */
data class RotationAxisSpeeds(
    val rootDegreesPerTick: Float,
    val bodyDegreesPerTick: Float,
    val headDegreesPerTick: Float,
) {
    /**
     * The rate for axes that follow the movement yaw. Requests carry their own speed.
     */
    fun of(axis: RotationAxis): Float = when (axis) {
        RotationAxis.ROOT -> rootDegreesPerTick
        RotationAxis.BODY -> bodyDegreesPerTick
        RotationAxis.HEAD -> headDegreesPerTick
    }

    companion object {
        /**
         * The head turns 30 degrees per tick and the root and body 20. A 90-degree turn takes the
         * head 3 ticks and the others 5.
         */
        @JvmField
        val DEFAULT = RotationAxisSpeeds(
            rootDegreesPerTick = 20f,
            bodyDegreesPerTick = 20f,
            headDegreesPerTick = 30f,
        )
    }
}
