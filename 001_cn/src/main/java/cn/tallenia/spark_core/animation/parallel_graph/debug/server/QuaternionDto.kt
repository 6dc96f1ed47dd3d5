package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable

/**
 * JSON form of a rotation quaternion, in JOML component order x, y, z, w.
 */
@Serializable
data class QuaternionDto(
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float,
)
