/*
 * Treats each foot path as a polyline through its FootPathPoint world points. Length is the sum of
 * the straight segments between neighbours. Progress finds the spot on the polyline nearest a
 * query point and divides the length travelled up to that spot by the whole length. The planar
 * variants set every height difference to zero, so they work on x and z alone.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

/**
 * Sampling settings for predictive IK paths and support profiles, and the measures taken on foot
 * paths: length (full or planar) and the progress of a point projected onto the path.
 */
object PredictIkSampleReplica {

    /**
     * No function in this object reads these values.
     */
    data class Config(
        val stepLength: Float = 1.3f,
        val stepHeight: Float = 0.60f,
        val minStepRise: Float = 0.08f,
        val downTrace: Float = 2.4f,
        val endProbeRadius: Float = 0.05f,
        val obstacleRadius: Float = 0.06f,
        val heightMargin: Float = 0.05f,
        val supportSampleStep: Float = 0.08f,
        val supportMinSpan: Float = 0.08f,
        val supportMergeGap: Float = 0.10f,
    )

    /** The supports found ahead of [anchorGround] along [forwardDirWorld]. */
    data class SupportProfile(
        val anchorGround: Vec3,
        val forwardDirWorld: Vec3,
        val supports: List<SupportSegment>,
    )

    fun measurePathLength(path: List<FootPathPoint>): Double = measure(path, planar = false)

    fun measurePlanarPathLength(path: List<FootPathPoint>): Double = measure(path, planar = true)

    /** Progress in [0, 1] by length of the path point nearest to [point]. */
    fun projectProgress(path: List<FootPathPoint>, point: Vec3): Float = project(path, point, planar = false)

    /** Like [projectProgress], ignoring height. */
    fun projectPlanarProgress(path: List<FootPathPoint>, currentRootWorld: Vec3): Float =
        project(path, currentRootWorld, planar = true)

    /**
     * zipWithNext gives no pairs for an empty or one-point path, so the sum is 0.0.
     */
    private fun measure(path: List<FootPathPoint>, planar: Boolean): Double =
        path.zipWithNext { a, b -> distance(a.pointWorld, b.pointWorld, planar) }.sum()

    /**
     * Walks the segments once, keeping the nearest foot of perpendicular found so far. For
     * example, the path (0,0,0)→(2,0,0)→(2,0,2) with point (2,0,1) has its best hit halfway along
     * the second segment, at length 2 + 1 = 3 of 4, so the result is 0.75.
     */
    private fun project(path: List<FootPathPoint>, point: Vec3, planar: Boolean): Float {
        // Without a segment there is nothing to project onto.
        if (path.size < 2) return 0f
        val total = measure(path, planar)
        // A path with no length would divide by zero at the end. This also covers a planar path
        // whose points differ only in height.
        if (total <= 1.0e-9) return 0f
        var travelled = 0.0
        var bestDistanceSq = Double.POSITIVE_INFINITY
        var bestLength = 0.0
        // travelled holds the length of the path before segment a.
        for ((a, b) in path.zipWithNext()) {
            val start = a.pointWorld
            val end = b.pointWorld
            val dx = end.x - start.x
            val dy = if (planar) 0.0 else end.y - start.y
            val dz = end.z - start.z
            val segmentLengthSq = dx * dx + dy * dy + dz * dz
            // t is the clamped parameter of the perpendicular foot on the segment. A zero-length
            // segment uses its start point.
            val t = if (segmentLengthSq <= 1.0e-18) 0.0 else
                (((point.x - start.x) * dx + (if (planar) 0.0 else (point.y - start.y) * dy) + (point.z - start.z) * dz) / segmentLengthSq)
                    .coerceIn(0.0, 1.0)
            val px = start.x + dx * t - point.x
            val py = if (planar) 0.0 else start.y + dy * t - point.y
            val pz = start.z + dz * t - point.z
            val distanceSq = px * px + py * py + pz * pz
            val segmentLength = sqrt(segmentLengthSq)
            // Strict < keeps the earlier segment on ties.
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq
                bestLength = travelled + segmentLength * t
            }
            travelled += segmentLength
        }
        // The clamp absorbs rounding just past either end.
        return (bestLength / total).toFloat().coerceIn(0f, 1f)
    }

    private fun distance(a: Vec3, b: Vec3, planar: Boolean): Double {
        val dx = b.x - a.x
        val dy = if (planar) 0.0 else b.y - a.y
        val dz = b.z - a.z
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
}
