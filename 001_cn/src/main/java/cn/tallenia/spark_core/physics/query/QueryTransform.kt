/*
 * Holds a translation and a quaternion as plain values. from copies them out of a jME Transform
 * and drops its scale, and toTransform rebuilds one.
 */
package cn.tallenia.spark_core.physics.query

import com.jme3.math.Transform

data class QueryTransform(
    val translation: Float3,
    val rotation: Float4
) {
    companion object {
        fun from(transform: Transform): QueryTransform =
            QueryTransform(Float3.from(transform.translation), Float4(transform.rotation.x, transform.rotation.y, transform.rotation.z, transform.rotation.w))
    }
}
