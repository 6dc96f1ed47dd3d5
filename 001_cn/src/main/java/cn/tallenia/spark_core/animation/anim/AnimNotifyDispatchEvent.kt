/*
 * Carries one notify firing (name, key, type, phase, game time, payload) plus the animation or
 * entity it concerns.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.entity.Entity

data class AnimNotifyDispatchEvent(
    val anim: AnimInstance? = null,
    val entityOverride: Entity? = null,
    val notifyName: String,
    val notifyKey: String,
    val notifyInstanceId: String?,
    val notifyType: String,
    val phase: AnimNotifyPhase,
    val gameTime: Long,
    val payload: Map<String, Any>,
) {
    /**
     * Uses the explicit override first, else the animation holder's animatable if it is an Entity,
     * else null.
     */
    val entity: Entity? get() = entityOverride ?: anim?.holder?.animatable as? Entity
}
