/*
 * Holds a trail of box-shaped points. tick advances every point, then drops those whose lifeTime
 * has reached zero or below. The mesh is dead once no points remain, and renderPoints passes the
 * points through smoothBoxTrailPoints.
 */
package cn.tallenia.spark_core.visual_effect.trail

import org.joml.Vector3f

class BoxTrailMesh(val info: TrailInfo, private val smoothingSubdivisions: Int = 3) {

    private companion object {
        @Deprecated("Deprecated")
        const val CORNER_COUNT = 8
    }

    val points = mutableListOf<BoxTrailPoint>()

    fun addPoint(corners: List<Vector3f>) {
        if (corners.size != CORNER_COUNT) return
        // Each corner is copied so that later changes to the caller's vectors don't move this
        // point.
        points.add(BoxTrailPoint(corners.map { Vector3f(it) }, info))
    }

    fun addPoint(point: BoxTrailPoint) {
        if (point.corners.size != CORNER_COUNT) return
        points.add(point)
    }

    fun tick() {
        points.forEach { it.tick() }
        points.removeIf { it.lifeTime <= 0 }
    }

    fun isDead(): Boolean = points.isEmpty()

    fun renderPoints(): List<BoxTrailPoint> = points.smoothBoxTrailPoints(smoothingSubdivisions)

}
