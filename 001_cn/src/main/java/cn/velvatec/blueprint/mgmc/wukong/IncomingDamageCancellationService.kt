/*
 * Lets server code mark living entities so that all incoming damage to them is cancelled. The
 * flags sit in a synchronized map with weak keys, so an entry does not keep its entity alive.
 */
package cn.velvatec.blueprint.mgmc.wukong

import java.util.Collections
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent

object IncomingDamageCancellationService {
    private val enabledEntities = Collections.synchronizedMap(WeakHashMap<LivingEntity, Boolean>())

    @JvmStatic
    fun setEnabled(entity: Entity?, enabled: Boolean): Boolean {
        val living = entity as? LivingEntity ?: return false
        if (living.level().isClientSide) return false
        if (enabled) {
            enabledEntities[living] = true
        } else {
            enabledEntities.remove(living)
        }
        return true
    }

    @JvmStatic
    fun shouldCancel(entity: LivingEntity): Boolean {
        return enabledEntities[entity] == true
    }

    /**
     * HIGHEST priority makes this listener run before lower-priority listeners of the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onIncomingDamage(event: LivingIncomingDamageEvent) {
        if (event.entity.level().isClientSide) return
        if (shouldCancel(event.entity)) {
            event.setCanceled(true)
        }
    }
}
