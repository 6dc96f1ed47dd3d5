/*
 * Identifies an observed contact by entity, object type and, for box contacts, the target window's
 * scope and window ids.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.gas.HitboxWindowRuntime.CollisionObjectType

data class ObservedHitboxContactKey(
    val entityId: Int,
    val objectType: CollisionObjectType,
    val targetScopeId: String? = null,
    val targetWindowId: String? = null,
)
