/*
 * Sealed root of the shape descriptions, so every implementation carries a scale, a margin and a
 * filter flag.
 */
package cn.tallenia.spark_core.physics.query

sealed interface CollisionShapeRef {
    val scale: Float3
    val margin: Float
    val contactFilterEnabled: Boolean
}
