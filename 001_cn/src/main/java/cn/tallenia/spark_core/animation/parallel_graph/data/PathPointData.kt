/*
 * Holds one path point at parameter t in world coordinates, with optional normal, tangent and
 * time, and converts it to and from FootPathPoint.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3

data class PathPointData(
    val t: Float = 0f,
    val pointWorld: Vec3 = Vec3.ZERO,
    val normalWorld: Vec3? = null,
    val tangentWorld: Vec3? = null,
    val timeSeconds: Float? = null,
    val metadata: Map<String, Any> = emptyMap()
) {
    /**
     * Only t, position and normal carry over; tangentWorld, timeSeconds and metadata are dropped.
     */
    fun toFootPathPoint(): FootPathPoint =
        FootPathPoint(
            t = t,
            pointWorld = pointWorld,
            normalWorld = normalWorld
        )

    companion object {
        // The new point leaves tangent and time null and metadata empty.
        fun from(point: FootPathPoint): PathPointData =
            PathPointData(
                t = point.t,
                pointWorld = point.pointWorld,
                normalWorld = point.normalWorld
            )
    }
}
