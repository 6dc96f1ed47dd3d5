package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable

/**
 * JSON form of a 3D vector.
 */
@Serializable
data class Vec3Dto(
    val x: Double,
    val y: Double,
    val z: Double,
)
