/*
 * Immutable three-float vector that converts to and from jME Vector3f by copying components, so
 * later changes on either side never reach the other.
 */
package cn.tallenia.spark_core.physics.query

import com.jme3.math.Vector3f

data class Float3(
    val x: Float,
    val y: Float,
    val z: Float
) {

    companion object {
        val ZERO = Float3(0f, 0f, 0f)
        val ONE = Float3(1f, 1f, 1f)
        fun from(vector: Vector3f): Float3 = Float3(vector.x, vector.y, vector.z)
    }

    fun toVector3f(): Vector3f = Vector3f(x, y, z)

}
