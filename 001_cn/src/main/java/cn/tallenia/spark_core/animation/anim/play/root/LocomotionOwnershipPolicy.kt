/*
 * Decides whether program code or root motion owns planar movement, yaw and vertical motion. The
 * from factory derives all three owners from a RootMotionConfig, while fromRuntimeFlags builds
 * them from booleans and keeps vertical on PROGRAM. Neither factory produces CURVE or HOLD yaw;
 * those come only through the constructor.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import kotlin.jvm.JvmStatic

data class LocomotionOwnershipPolicy(
    val planarOwner: LocomotionPlanarOwner = LocomotionPlanarOwner.PROGRAM,
    val yawOwner: LocomotionYawOwner = LocomotionYawOwner.PROGRAM,
    val verticalOwner: LocomotionVerticalOwner = LocomotionVerticalOwner.PROGRAM
) {
    /**
     * True for PROGRAM and CURVE yaw; false when ROOT_MOTION or HOLD owns yaw.
     */
    val turnSystemYawWritesAllowed: Boolean
        get() = yawOwner == LocomotionYawOwner.PROGRAM || yawOwner == LocomotionYawOwner.CURVE

    companion object {
        @JvmStatic
        fun from(config: RootMotionConfig): LocomotionOwnershipPolicy {
            // When false, every owner falls back to PROGRAM whatever the axis mask says.
            val applies = config.enabled && config.rootMotionMode.appliesRootMotion()

            // Nearly full vanilla movement retention keeps planar ownership on program;
            // otherwise root-motion planar displacement takes ownership.
            val rootMotionPlanar = applies &&
                (config.axisMask.x || config.axisMask.z) &&
                config.vanillaMovementRetention.coerceIn(0.0, 1.0) < 0.9999
            // Example: retention 0.5 with axis x set gives ROOT_MOTION; retention 1.2 is coerced
            // to 1.0, fails the threshold, and stays PROGRAM.
            val planarOwner = if (rootMotionPlanar) LocomotionPlanarOwner.ROOT_MOTION else LocomotionPlanarOwner.PROGRAM

            val yawOwner = when {
                !applies -> LocomotionYawOwner.PROGRAM
                config.axisMask.yaw -> LocomotionYawOwner.ROOT_MOTION
                else -> LocomotionYawOwner.PROGRAM
            }
            val verticalOwner = if (applies && config.axisMask.y) {
                LocomotionVerticalOwner.ROOT_MOTION
            } else {
                LocomotionVerticalOwner.PROGRAM
            }

            return LocomotionOwnershipPolicy(
                planarOwner = planarOwner,
                yawOwner = yawOwner,
                verticalOwner = verticalOwner
            )
        }

        @JvmStatic
        fun fromRuntimeFlags(
            appliesRootMotion: Boolean,
            ownsPlanarMovement: Boolean,
            ownsYawRotation: Boolean
        ): LocomotionOwnershipPolicy {
            // Each root-motion owner needs appliesRootMotion as well as its own flag; vertical is
            // PROGRAM whatever is passed.
            return LocomotionOwnershipPolicy(
                planarOwner = if (appliesRootMotion && ownsPlanarMovement) {
                    LocomotionPlanarOwner.ROOT_MOTION
                } else {
                    LocomotionPlanarOwner.PROGRAM
                },
                yawOwner = if (appliesRootMotion && ownsYawRotation) {
                    LocomotionYawOwner.ROOT_MOTION
                } else {
                    LocomotionYawOwner.PROGRAM
                },
                verticalOwner = LocomotionVerticalOwner.PROGRAM
            )
        }
    }
}
