package cn.tallenia.spark_core.animation.anim.origin

import org.joml.Vector3f
import kotlin.math.max
import kotlin.math.min

/**
 * The two segment shapes between keyframes.
 */
object KeyframeInterpolation {

    /**
     * Works on a copy of from, so neither input vector is changed.
     */
    fun linear(from: Vector3f, to: Vector3f, progress: Float): Vector3f = Vector3f(from).lerp(to, progress)

    /**
     * A Catmull-Rom segment from keyframe [presentIndex] to the next one; the keyframes before and
     * after the segment shape its tangents (the end keyframes repeat themselves at the edges).
     */
    fun catmullRomSegment(
        keyFrames: List<OKeyFrame>,
        presentIndex: Int,
        progress: Float,
        preValue: (OKeyFrame) -> Vector3f,
        postValue: (OKeyFrame) -> Vector3f,
    ): Vector3f {
        val last = keyFrames.size - 1
        // p0 and p1 use outgoing values and p2 and p3 incoming ones. Indices clamp at the ends, so
        // on the last segment p3 repeats p2.
        val p0 = postValue(keyFrames[max(presentIndex - 1, 0)])
        val p1 = postValue(keyFrames[presentIndex])
        val p2 = preValue(keyFrames[min(presentIndex + 1, last)])
        val p3 = preValue(keyFrames[min(presentIndex + 2, last)])
        val t = progress
        val t2 = t * t
        val t3 = t2 * t
        fun axis(a: Float, b: Float, c: Float, d: Float): Float =
            0.5f * ((2f * b) + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
        return Vector3f(axis(p0.x, p1.x, p2.x, p3.x), axis(p0.y, p1.y, p2.y, p3.y), axis(p0.z, p1.z, p2.z, p3.z))
    }
}
