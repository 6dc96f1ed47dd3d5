/*
 * Keeps a countdown of damage pulses for each entity UUID and side. Either mark call resets the
 * count to two, consumeDamaged reports a pulse and spends one, and clearEntity drops the entries
 * for both sides of a UUID.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import net.minecraft.world.entity.LivingEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object AnimationGraphDamageEvents {

    private const val PULSE_TICKS = 2
    private val pulses = ConcurrentHashMap<Key, Int>()

    fun markDamaged(entity: LivingEntity) {
        storePulse(entity)
    }

    fun markSyncedDamaged(entity: LivingEntity) {
        storePulse(entity)
    }

    private fun storePulse(entity: LivingEntity) {
        // Separate keys per side stop a client-side mark from being spent by the server-side copy,
        // and the other way round.
        val key = Key(entity.uuid, entity.level().isClientSide)
        pulses[key] = PULSE_TICKS
    }

    fun consumeDamaged(entity: LivingEntity): Boolean {
        val key = Key(entity.uuid, entity.level().isClientSide)
        val remaining = pulses[key] ?: return false
        // After one mark, two calls return true (2 becomes 1, then the entry is removed), and a
        // third call returns false.
        if (remaining <= 1) {
            pulses.remove(key)
        } else {
            pulses[key] = remaining - 1
        }
        return true
    }

    fun clearEntity(entityId: UUID) {
        pulses.keys.removeIf { it.entityId == entityId }
    }

    private data class Key(
        val entityId: UUID,
        val clientSide: Boolean
    )
}
