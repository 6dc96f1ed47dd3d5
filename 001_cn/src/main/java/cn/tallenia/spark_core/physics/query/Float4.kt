package cn.tallenia.spark_core.physics.query

/** A quaternion as four floats (x, y, z, w). */
data class Float4(
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float,
)
