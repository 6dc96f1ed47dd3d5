/*
 * Holds a path as an ordered list of points plus a space label, closed flag and metadata, and
 * converts it to and from FootPathPoint lists point by point.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.tallenia.spark_core.animation.predictik.FootPathPoint

data class PathData(
    val points: List<PathPointData> = emptyList(),
    val space: String = "world",
    val closed: Boolean = false,
    val metadata: Map<String, Any> = emptyMap()
) {
    fun toFootPathPoints(): List<FootPathPoint> = points.map { it.toFootPathPoint() }

    companion object {
        /**
         * Only points and space are filled, so the result has closed false and empty metadata.
         */
        fun from(points: List<FootPathPoint>, space: String = "world"): PathData =
            PathData(
                points = points.map { PathPointData.from(it) },
                space = space
            )
    }
}
