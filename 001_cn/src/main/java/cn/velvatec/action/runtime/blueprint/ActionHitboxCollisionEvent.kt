/*
 * Carries one hitbox collision: the window that hit, the kind and entity of what it hit, its
 * window if any, the position, field maps for both sides, and a payload map.
 */
package cn.velvatec.action.runtime.blueprint

import cn.tallenia.spark_core.gas.HitboxWindowRuntime
import net.minecraft.world.phys.Vec3

data class ActionHitboxCollisionEvent(
    val currentWindow: HitboxWindowRuntime.WindowKey,
    val objectType: HitboxWindowRuntime.CollisionObjectType,
    val otherEntityId: Int,
    val otherWindow: HitboxWindowRuntime.WindowKey?,
    val position: Vec3,
    val currentFields: Map<String, Any?>,
    val otherFields: Map<String, Any?>,
    val payload: Map<String, Any?>
)
