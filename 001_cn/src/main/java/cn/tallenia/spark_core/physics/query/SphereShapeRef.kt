/*
 * Describes a sphere by its radius, with unit scale, margin 0.04 and filtering off by default.
 */
package cn.tallenia.spark_core.physics.query

data class SphereShapeRef(
    val radius: Float,
    override val scale: Float3 = Float3.ONE,
    override val margin: Float = 0.04f,
    override val contactFilterEnabled: Boolean = false,
) : CollisionShapeRef
