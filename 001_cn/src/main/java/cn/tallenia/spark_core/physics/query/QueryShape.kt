/*
 * Places a shape ref for contactTest. The default mask of -1 has every bit set.
 */
package cn.tallenia.spark_core.physics.query

data class QueryShape(
    val shape: CollisionShapeRef,
    val transform: QueryTransform,
    val collisionMask: Int = -1,
    val ignoredStableObjectId: Long? = null
)
