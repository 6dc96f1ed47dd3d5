/*
 * Turns a RootMotionConfig into the runtime flags that say how much root motion takes over
 * extraction, application, planar movement and yaw. The flags are derived together in from(),
 * where ownership is resolved first and the flags read from it.
 */
package cn.tallenia.spark_core.animation.anim.play.root

/**
 * Root motion 对主动移动系统的运行时接管策略。
 */
data class RootMotionRuntimePolicy(
    val extractsRootMotion: Boolean,
    val appliesRootMotion: Boolean,
    val ownsPlanarMovement: Boolean,
    val ownsYawRotation: Boolean,
    val stripsVanillaHorizontalTravel: Boolean,
    val suppressesTurnYawWrites: Boolean,
    val clearsExistingPlanarVelocity: Boolean,
    val clearsExistingYawVelocity: Boolean = ownsYawRotation && stripsVanillaHorizontalTravel,
    val ownership: LocomotionOwnershipPolicy = LocomotionOwnershipPolicy.fromRuntimeFlags(
        appliesRootMotion,
        ownsPlanarMovement,
        ownsYawRotation
    )
) {
    companion object {
        @JvmStatic
        fun from(config: RootMotionConfig): RootMotionRuntimePolicy {
            // Both switches need config.enabled, so a disabled config yields false for each,
            // whatever its mode.
            val extractsRootMotion = config.enabled && config.rootMotionMode.extractsRootMotion()
            val appliesRootMotion = config.enabled && config.rootMotionMode.appliesRootMotion()
            // Planar and yaw ownership come from the resolved ownership policy, not straight from
            // the config flags.
            val ownership = LocomotionOwnershipPolicy.from(config)
            val ownsPlanarMovement = ownership.planarOwner == LocomotionPlanarOwner.ROOT_MOTION
            val ownsYawRotation = ownership.yawOwner == LocomotionYawOwner.ROOT_MOTION
            // Vanilla horizontal travel is stripped only when root motion is applied, X or Z is
            // masked in, and clamped retention is below 0.9999. For example, retention 1.3 clamps
            // to 1.0 and keeps vanilla travel, while 0.5 with axisMask.x strips it.
            val stripsVanillaHorizontalTravel = appliesRootMotion &&
                (config.axisMask.x || config.axisMask.z) &&
                config.vanillaMovementRetention.coerceIn(0.0, 1.0) < 0.9999

            // from() passes clearsExistingYawVelocity as ownsYawRotation alone, which overrides
            // the constructor default that also requires stripping.
            return RootMotionRuntimePolicy(
                extractsRootMotion = extractsRootMotion,
                appliesRootMotion = appliesRootMotion,
                ownsPlanarMovement = ownsPlanarMovement,
                ownsYawRotation = ownsYawRotation,
                stripsVanillaHorizontalTravel = stripsVanillaHorizontalTravel,
                suppressesTurnYawWrites = !ownership.turnSystemYawWritesAllowed,
                clearsExistingPlanarVelocity = stripsVanillaHorizontalTravel,
                clearsExistingYawVelocity = ownsYawRotation,
                ownership = ownership
            )
        }
    }
}
