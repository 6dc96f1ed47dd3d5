/*
 * Holds tuning values for a target-lock camera and pure helpers that turn target distance into
 * shoulder offsets and ease camera distance and angles toward goals. The two offset functions
 * share one smoothstep over cameraDistanceScaleStart..End. The approach functions use frame-rate
 * independent exponential easing, and limitTargetLockCameraAngleStep caps how far the angles turn
 * per frame. Nothing is stored between calls, so callers pass the previous result back in each
 * frame.
 */
package cn.velvatec.npc.client.camera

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
         * Shared immutable preset used as the default argument of both offset functions.
         */
        val DEFAULT = TargetLockCameraPreset()
    }
}

fun targetLockCameraDistance(
  targetDistance: Double,
  preset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT,
): Double {
  val start = preset.cameraDistanceScaleStart.coerceAtLeast(0.0)
  // Forcing end just above start keeps the divisor positive, so equal or inverted bounds act as a
  // step instead of dividing by zero.
  val end = preset.cameraDistanceScaleEnd.coerceAtLeast(start + 0.000001)
  // With defaults, a distance of 8.5 gives progress (8.5-3)/11 = 0.5 and smoothstep 0.5, so Z =
  // 3.2 + 2.8*0.5 = 4.6; distances up to 3 return 3.2 and those from 14 return 6.0.
  val progress = ((targetDistance.coerceAtLeast(0.0) - start) / (end - start)).coerceIn(0.0, 1.0)
  // Smoothstep easing between the near and far offsets.
  val smoothProgress = progress * progress * (3.0 - 2.0 * progress)
  return preset.shoulderOffsetZ + (preset.farShoulderOffsetZ - preset.shoulderOffsetZ) * smoothProgress
}

fun targetLockShoulderOffsetX(
  targetDistance: Double,
  preset: TargetLockCameraPreset = TargetLockCameraPreset.DEFAULT,
): Double {
  val start = preset.cameraDistanceScaleStart.coerceAtLeast(0.0)
  val end = preset.cameraDistanceScaleEnd.coerceAtLeast(start + 0.000001)
  // Same mapping as the Z offset: at 8.5 the result is -0.75 + 0.6*0.5 = -0.45.
  val progress = ((targetDistance.coerceAtLeast(0.0) - start) / (end - start)).coerceIn(0.0, 1.0)
  // Smoothstep easing between the near and far offsets.
  val smoothProgress = progress * progress * (3.0 - 2.0 * progress)
  return preset.shoulderOffsetX + (preset.farShoulderOffsetX - preset.shoulderOffsetX) * smoothProgress
}

fun approachTargetLockCameraDistance(
  current: Double,
  target: Double,
  deltaSeconds: Double,
  smoothTimeSeconds: Double,
): Double {
  if (deltaSeconds <= 0.0) {
    return current
  }
  val smoothTime = smoothTimeSeconds.coerceAtLeast(0.0001)
  // Capping the step at 0.25 s limits the jump after a long frame. With delta 0.05 and smooth time
  // 0.2, alpha = 1 - e^-0.25 ≈ 0.221.
  val alpha = 1.0 - kotlin.math.exp(-deltaSeconds.coerceAtMost(0.25) / smoothTime)
  return current + (target - current) * alpha
}

fun approachTargetLockCameraAngles(
  current: Pair<Float, Float>,
  target: Pair<Float, Float>,
  deltaSeconds: Double,
  smoothTimeSeconds: Double,
): Pair<Float, Float> {
  if (deltaSeconds <= 0.0) {
    return current
  }
  val smoothTime = smoothTimeSeconds.coerceAtLeast(0.0001)
  // The cap here is 0.1 s. Pitch is eased linearly and is not clamped to the preset's pitch range.
  val alpha = (1.0 - kotlin.math.exp(-deltaSeconds.coerceAtMost(0.1) / smoothTime)).toFloat()
  // Shortest signed yaw difference in degrees.
  val yawDelta = (target.first - current.first + 540.0f).mod(360.0f) - 180.0f
  return Pair(
    current.first + yawDelta * alpha,
    current.second + (target.second - current.second) * alpha,
  )
}

fun limitTargetLockCameraAngleStep(
  current: Pair<Float, Float>,
  desired: Pair<Float, Float>,
  deltaSeconds: Double,
  maxYawDegreesPerSecond: Float = 180.0f,
  maxPitchDegreesPerSecond: Float = 120.0f,
): Pair<Float, Float> {
  if (deltaSeconds <= 0.0) {
    return current
  }
  // At 180 deg/s and 0.05 s, yaw may move at most 9 degrees; a negative rate becomes 0 and freezes
  // that axis.
  val maxYawStep = (maxYawDegreesPerSecond * deltaSeconds).toFloat().coerceAtLeast(0.0f)
  val maxPitchStep = (maxPitchDegreesPerSecond * deltaSeconds).toFloat().coerceAtLeast(0.0f)
  // Shortest signed yaw difference in degrees.
  val yawDelta = (desired.first - current.first + 540.0f).mod(360.0f) - 180.0f
  return Pair(
    current.first + yawDelta.coerceIn(-maxYawStep, maxYawStep),
    current.second + (desired.second - current.second).coerceIn(-maxPitchStep, maxPitchStep),
  )
}

/** Preset progress at a render frame: linear from the previous tick's progress to the current one by the partial tick. */
fun interpolateShoulderPresetProgress(
  previousProgress: Float,
  currentProgress: Float,
  partialTick: Float,
): Float = previousProgress + (currentProgress - previousProgress) * partialTick.coerceIn(0f, 1f)
