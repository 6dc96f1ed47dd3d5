/*
 * Splits the motion between two hitbox poses into evenly spaced interpolated poses, so a moving
 * box can be tested along its path and not only at its end. sampleHitboxPoses measures how far the
 * center moved, how far the rotation turned and how much the half extents changed. When all three
 * are tiny it returns just the current pose; otherwise it interpolates both ends and the steps
 * between them. The constants at the bottom set how fine that split is.
 */
package cn.tallenia.spark_core.gas

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import org.joml.Quaternionf

internal fun sampleHitboxPoses(previous: HitboxPoseSample, current: HitboxPoseSample): List<HitboxPoseSample> {
    val positionDistance = previous.center.distanceTo(current.center)
    val rotationAngle = quaternionAngle(previous.rotation, current.rotation)
    val halfDelta = maxOf(
        abs(previous.half.x - current.half.x),
        abs(previous.half.y - current.half.y),
        abs(previous.half.z - current.half.z),
    )
    // 位移、旋转和尺寸变化都足够小时只取当前姿态
    if (
        positionDistance <= POSITION_EPSILON
        && rotationAngle <= ROTATION_EPSILON
        && halfDelta <= SIZE_EPSILON
    ) {
        return listOf(current)
    }

    // The count is the largest per-channel step count, kept between 3 and 16. For example, a move
    // of 1.0 with a 30° turn gives max(3, ceil(1.0/0.25)=4, ceil(30/12)=3, 0) = 4 segments, so 5
    // poses including both ends.
    val segmentCount = maxOf(
        MIN_SEGMENT_COUNT,
        ceil(positionDistance / MAX_POSITION_STEP).toInt(),
        ceil(rotationAngle / MAX_ROTATION_STEP).toInt(),
        ceil(halfDelta / MAX_SIZE_STEP).toInt(),
    )
        .coerceAtMost(MAX_SEGMENT_COUNT)
    // The index runs from 0 to segmentCount inclusive, so alpha goes from 0 (previous pose) to 1
    // (current pose) and the list holds segmentCount + 1 poses.
    return buildList(segmentCount + 1) {
        for (index in 0..segmentCount) {
            add(interpolateHitboxPose(previous, current, index.toDouble() / segmentCount))
        }
    }
}

private fun interpolateHitboxPose(
    previous: HitboxPoseSample,
    current: HitboxPoseSample,
    alpha: Double,
): HitboxPoseSample =
    HitboxPoseSample(
        center = previous.center.lerp(current.center, alpha),
        half = previous.half.lerp(current.half, alpha),
        rotation = Quaternionf(previous.rotation).slerp(current.rotation, alpha.toFloat()).normalize(),
    )

/**
 * The absolute dot makes q and -q, which are the same rotation, give an angle of 0; clamping keeps
 * acos defined when rounding pushes the dot past 1.
 */
private fun quaternionAngle(previous: Quaternionf, current: Quaternionf): Double {
    val dot = abs(
        previous.x * current.x +
            previous.y * current.y +
            previous.z * current.z +
            previous.w * current.w,
    ).toDouble().coerceIn(0.0, 1.0)
    return 2.0 * acos(dot) //由四元数点积求两个旋转之间的夹角
}

private const val POSITION_EPSILON = 0.02
private val ROTATION_EPSILON = Math.toRadians(1.0)
private const val SIZE_EPSILON = 0.01
private const val MAX_POSITION_STEP = 0.25
private val MAX_ROTATION_STEP = Math.toRadians(12.0)
private const val MAX_SIZE_STEP = 0.25
private const val MIN_SEGMENT_COUNT = 3
private const val MAX_SEGMENT_COUNT = 16
