/*
 * Places one child shape, which may itself be compound, at its transform within a compound.
 */
package cn.tallenia.spark_core.physics.query

data class CompoundChildShapeRef(
    val shape: CollisionShapeRef,
    val transform: QueryTransform,
)
