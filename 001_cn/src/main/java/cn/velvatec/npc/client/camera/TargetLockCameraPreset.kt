package cn.velvatec.npc.client.camera

/**
 * Immutable tuning values with defaults. Some pairs are ordered on purpose: the close-range
 * distances run from 1.50 down to 0.55, and overlap lock 0.8 sits below release 1.2. Because this
 * is a data class, variants come from copy() with named overrides, leaving DEFAULT unchanged.
 */
data class TargetLockCameraPreset(
    val minPitchDegrees: Float = -75.0f,
    val maxPitchDegrees: Float = 75.0f,
    val targetAnchorHeightRatio: Double = 0.70,
    val shoulderOffsetX: Double = -0.75,
    val farShoulderOffsetX: Double = -0.15,
    val unlockedShoulderOffsetX: Double = 0.0,
    val shoulderOffsetY: Double = 0.20,
    val shoulderOffsetZ: Double = 3.20,
    val farShoulderOffsetZ: Double = 6.00,
    val cameraDistanceScaleStart: Double = 3.00,
    val cameraDistanceScaleEnd: Double = 14.00,
    val cameraDistanceSmoothTimeSeconds: Double = 0.20,
    val vanillaThirdPersonDistance: Double = 4.0,
    val shoulderTransitionTicks: Int = 8,
    val targetRotationSmoothTimeSeconds: Double = 0.06,
    val closeRangeStartDistance: Double = 1.50,
    val closeRangeEndDistance: Double = 0.55,
    val closeRangeMaxDownwardPitchDegrees: Float = 45.0f,
    val targetVerticalSmoothTimeSeconds: Double = 0.15,
    val targetVerticalMaxSpeed: Double = 6.00,
    val targetAirborneVerticalThreshold: Double = 1.20,
    val targetAirborneMinorFollowRatio: Double = 0.08,
    val overlapDirectionLockDistance: Double = 0.8,
    val overlapDirectionReleaseDistance: Double = 1.2,
) {
    companion object {
        /**
         * One shared instance built entirely from the constructor defaults.
         */
        val DEFAULT = TargetLockCameraPreset()
    }
}
