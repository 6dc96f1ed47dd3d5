/*
 * Describes a box by its half extents; scale defaults to ONE, margin to 0.04, contact filtering
 * off.
 */
package cn.tallenia.spark_core.physics.query

data class BoxShapeRef(
    val halfExtents: Float3,
    override val scale: Float3 = Float3.ONE,
    override val margin: Float = 0.04f,
    override val contactFilterEnabled: Boolean = false,
) : CollisionShapeRef
