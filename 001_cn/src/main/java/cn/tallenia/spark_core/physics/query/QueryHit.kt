/*
 * One query result: the struck object's stable id, its optional owner entity, distance, fraction,
 * normal, group, motion flags and generation.
 */
package cn.tallenia.spark_core.physics.query

import java.util.UUID

data class QueryHit(
    val stableObjectId: Long,
    val ownerEntityId: Int?,
    val ownerEntityUuid: UUID?,
    val distance: Double,
    val fraction: Double,
    val normal: Float3,
    val collisionGroup: Int,
    val isStatic: Boolean,
    val isKinematic: Boolean,
    val generation: Long
)
