/*
 * Listens on the server for damage and death events and routes each as a damage_applied action
 * event for the hurt entity. Hits go through the responsive route only while the target is alive
 * and damage is finite and positive. Deaths use the forced route, and its result is passed to the
 * death removal runtime. Hitbox fields are read from HitboxDamageFieldContext at event time for
 * this attacker and target.
 */
package cn.velvatec.action.input

import cn.tallenia.spark_core.gas.HitboxDamageFieldContext
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent

/**
 * 负责把“伤害后”主路由事件转成 action damage_applied。
 *
 * 它只监听服务端，并在伤害真正落地后把最终伤害、伤害源以及 hitbox 来源字段
 * 一起交给 runtime。
 */
object ActionDamageEventListener {
    const val DAMAGE_APPLIED_EVENT_ID = "damage_applied"

    @SubscribeEvent
    fun onDamageApplied(event: LivingDamageEvent.Post) {
        val target = event.entity
        val finalDamage = event.newDamage
        // Client-side events are ignored, so routing happens once, on the server.
        if (target.level().isClientSide) return
        // A hit that drops health to zero is not routed here. The death handler reports it with
        // IsDead set to true.
        if (target.health <= 0f) return
        if (!target.isAlive) return
        // Rejects NaN, infinite, zero and negative damage.
        if (!finalDamage.isFinite() || finalDamage <= 0f) return

        // The attacker is null for damage with no causing entity, which leaves sourceEntityUuid
        // null.
        val attacker = event.source.entity
        route(
            target = target,
            attacker = attacker,
            fields = ActionDamageEventFields.build(
                originalDamage = event.originalDamage,
                finalDamage = finalDamage,
                damageSource = event.source.msgId,
                isDead = false,
                hitboxFields = HitboxDamageFieldContext.currentActionFields(
                    attacker = attacker,
                    target = target,
                ),
            ),
        )
    }

    /**
     * Runs after higher-priority listeners, and since receiveCanceled is not set, a death
     * cancelled earlier never reaches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onDeath(event: LivingDeathEvent) {
        val target = event.entity
        if (target.level().isClientSide) return
        val attacker = event.source.entity
        val routing = ActionEventRouter.handleForced(
            owner = target,
            eventId = DAMAGE_APPLIED_EVENT_ID,
            sourceEntityUuid = attacker?.uuid,
            fields = ActionDamageEventFields.buildDeath(
                damageSource = event.source.msgId,
                hitboxFields = HitboxDamageFieldContext.currentActionFields(
                    attacker = attacker,
                    target = target,
                ),
            ),
        )
        // Removal starts with the routing outcome of the forced death event.
        DeathActionRemovalRuntime.begin(target, routing)
    }

    private fun route(
        target: LivingEntity,
        attacker: Entity?,
        fields: Map<String, String>,
    ) {
        // The routing result is ignored for ordinary hits.
        ActionEventRouter.handleResponsive(
            owner = target,
            eventId = DAMAGE_APPLIED_EVENT_ID,
            sourceEntityUuid = attacker?.uuid,
            fields = fields,
        )
    }
}
