/*
 * Turns a view-relative velocity yaw into one of four movement directions, and for side movement
 * picks a forward or backward hip variant from a forward-axis value. viewRelativeYaw produces the
 * angle that resolve expects, and non-finite inputs fall back to a finite value before any
 * comparison.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import net.minecraft.util.Mth

object AlsMovementDirectionResolver {

    const val FORWARD_HALF_ANGLE = 70.0f
    const val ANGLE_THRESHOLD = 5.0f
    const val SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD = -0.25f

    fun resolve(
        viewRelativeVelocityYawDeg: Float,
        forceForward: Boolean = false,
        forwardHalfAngle: Float = FORWARD_HALF_ANGLE,
        angleThreshold: Float = ANGLE_THRESHOLD
    ): AlsMovementDirection {
        if (forceForward) {
            return AlsMovementDirection.FORWARD
        }

        // A non-finite yaw counts as 0, so it resolves to FORWARD.
        val angle = Mth.wrapDegrees(viewRelativeVelocityYawDeg.finiteOr(0.0f))
        return when {
            // With the defaults the bands are forward -75..75, right 65..115, left -115..-65, and
            // everything else backward; forward is tested first, so 72 gives FORWARD and 100 gives
            // RIGHT.
            angle in (-forwardHalfAngle - angleThreshold)..(forwardHalfAngle + angleThreshold) -> {
                AlsMovementDirection.FORWARD
            }

            angle in (forwardHalfAngle - angleThreshold)..(180.0f - forwardHalfAngle + angleThreshold) -> {
                AlsMovementDirection.RIGHT
            }

            angle in (-(180.0f - forwardHalfAngle + angleThreshold))..-(forwardHalfAngle - angleThreshold) -> {
                AlsMovementDirection.LEFT
            }

            else -> {
                AlsMovementDirection.BACKWARD
            }
        }
    }

    fun resolveHipsDirection(
        movementDirection: AlsMovementDirection,
        localForwardAxis: Float
    ): AlsHipsDirection = when (movementDirection) {
        AlsMovementDirection.FORWARD -> AlsHipsDirection.FORWARD
        AlsMovementDirection.BACKWARD -> AlsHipsDirection.BACKWARD
        AlsMovementDirection.LEFT -> {
            // A value below -0.25 picks the backward variant, so -0.5 gives LEFT_BACKWARD; a
            // non-finite axis counts as 0, which gives LEFT_FORWARD.
            if (localForwardAxis.finiteOr(0.0f) < SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD) {
                AlsHipsDirection.LEFT_BACKWARD
            } else {
                AlsHipsDirection.LEFT_FORWARD
            }
        }
        AlsMovementDirection.RIGHT -> {
            if (localForwardAxis.finiteOr(0.0f) < SIDE_BACKWARD_FORWARD_AXIS_THRESHOLD) {
                AlsHipsDirection.RIGHT_BACKWARD
            } else {
                AlsHipsDirection.RIGHT_FORWARD
            }
        }
    }

    /**
     * For example, world 170 and view -170 give 340, which wraps to -20; a non-finite world yaw is
     * replaced by the view yaw, which gives 0.
     */
    fun viewRelativeYaw(worldYawDeg: Float, viewYawDeg: Float): Float =
        Mth.wrapDegrees(worldYawDeg.finiteOr(viewYawDeg) - viewYawDeg.finiteOr(0.0f))

    private fun Float.finiteOr(fallback: Float): Float {
        return if (isFinite()) this else fallback
    }
}
