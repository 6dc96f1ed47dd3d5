/*
 * Freezes entities on the server for a number of ticks or until cleared. Each frozen entity has a
 * record holding its original no-AI flag, no-gravity flag, velocity and position. `apply` creates
 * or updates these records and sets the flags, and every server level tick zeroes motion,
 * optionally pins position, and expires records. `clear`, `clearByOwner` and expiry all restore
 * the entity through the same private `clear`, undoing only the flags the freeze turned on. The
 * shared map is the only state, and the tick handler must be registered on the event bus for
 * expiry and locking to happen.
 */
package cn.velvatec.blueprint.mgmc.wukong

import java.util.LinkedHashMap
import java.util.UUID

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

object EntityFreezeService {
    /**
     * Keyed by entity UUID, this holds at most one record per entity.
     */
    private val states = LinkedHashMap<UUID, FreezeState>()

    @JvmStatic
    fun apply(
        targets: Collection<Entity>?,
        owner: Entity?,
        durationTicks: Int,
        lockPosition: Boolean,
        disableAi: Boolean,
        disableGravity: Boolean
    ): Int {
        if (targets.isNullOrEmpty()) return 0
        var applied = 0
        for (target in targets) {
            // Client-side copies and removed entities are skipped and not counted.
            if (target.level().isClientSide || target.isRemoved) continue
            // An already frozen entity keeps its originally captured values.
            val state = states[target.uuid] ?: FreezeState.capture(target, owner)
            // A duration of 0 or less never expires, so the freeze lasts until it is cleared.
            // Otherwise, at gameTime 1000 with 40 ticks, expiry is 1040, and the tick at 1040
            // clears it.
            val expireTick = if (durationTicks <= 0L) {
                Long.MAX_VALUE
            } else {
                target.level().gameTime + durationTicks
            }
            // Owner, expiry and the position lock are replaced on every call; a null owner keeps
            // the previous one, and AI and gravity stay disabled once a freeze disabled them.
            states[target.uuid] = state.copy(
                entity = target,
                ownerId = owner?.uuid ?: state.ownerId,
                expireTick = expireTick,
                lockPosition = lockPosition,
                disableAi = disableAi || state.disableAi,
                disableGravity = disableGravity || state.disableGravity
            )
            if (disableAi && target is Mob) target.isNoAi = true
            if (disableGravity) target.isNoGravity = true
            // Zeroing motion here stops the entity at once, before the next tick handler runs.
            target.deltaMovement = Vec3.ZERO
            applied++
        }
        return applied
    }

    @JvmStatic
    fun clear(targets: Collection<Entity>?): Int {
        if (targets.isNullOrEmpty()) return 0
        var cleared = 0
        for (target in targets) {
            // Only entities that actually had a record are counted.
            if (clear(target.uuid)) {
                cleared++
            }
        }
        return cleared
    }

    @JvmStatic
    fun clearByOwner(owner: Entity?): Int {
        val ownerId = owner?.uuid ?: return 0
        // Matching IDs are collected first, because `clear` removes entries from the map being
        // searched.
        val matching = states.values
            .filter { state -> state.ownerId == ownerId }
            .map { state -> state.entityId }
        var cleared = 0
        for (uuid in matching) {
            if (clear(uuid)) cleared++
        }
        return cleared
    }

    @SubscribeEvent
    fun onLevelTick(event: LevelTickEvent.Pre) {
        if (event.level.isClientSide) return
        val level = event.level as? ServerLevel ?: return
        val now = level.gameTime
        // Iterating a snapshot list lets `states` be changed by `remove` and `clear` inside the
        // loop.
        val iterator = states.values.toList().iterator()
        while (iterator.hasNext()) {
            val state = iterator.next()
            // The entity is looked up by UUID in this level first, and the stored reference is the
            // fallback.
            val entity = level.getEntity(state.entityId) ?: state.entity
            // Entities in another level are left to that level's tick. Entities gone or dead are
            // dropped without restoring flags, since nothing remains to restore.
            if (entity != null && !entity.isRemoved && entity.level() !== level) continue
            if (entity == null || entity.isRemoved || entity.level() !== level || entity is LivingEntity && !entity.isAlive) {
                states.remove(state.entityId)
                continue
            }
            // Expiry restores the entity through `clear`, unlike the silent drop above.
            if (now >= state.expireTick) {
                clear(state.entityId)
                continue
            }
            if (state.lockPosition) {
                // Each tick, a locked entity is moved back to the position captured when it was
                // first frozen, not the position at the latest `apply`.
                entity.teleportTo(state.position.x, state.position.y, state.position.z)
            }
            entity.deltaMovement = Vec3.ZERO
        }
    }

    /**
     * Returns false only when no record existed. A record whose entity is gone or removed is still
     * dropped and counts as cleared. AI and gravity are restored only if some freeze disabled
     * them, and the captured velocity is given back.
     */
    private fun clear(id: UUID): Boolean {
        val state = states.remove(id) ?: return false
        val entity = state.entity ?: return true
        if (entity.isRemoved) return true
        if (state.disableAi && entity is Mob) {
            entity.isNoAi = state.originalNoAi
        }
        if (state.disableGravity) {
            entity.isNoGravity = state.originalNoGravity
        }
        entity.deltaMovement = state.velocity
        return true
    }

    /**
     * The original values, velocity and position are fixed at the first capture. Owner, expiry,
     * lock and the disable flags change with each `apply`.
     */
    private data class FreezeState(
        val entityId: UUID,
        val entity: Entity?,
        val ownerId: UUID?,
        val originalNoAi: Boolean,
        val originalNoGravity: Boolean,
        val velocity: Vec3,
        val position: Vec3,
        val expireTick: Long,
        val lockPosition: Boolean,
        val disableAi: Boolean,
        val disableGravity: Boolean
    ) {
        companion object {
            /**
             * The expiry, lock and disable values here are placeholders, always replaced by the
             * copy in `apply` before the record is stored.
             */
            fun capture(entity: Entity, owner: Entity?): FreezeState {
                return FreezeState(
                    entityId = entity.uuid,
                    entity = entity,
                    ownerId = owner?.uuid,
                    originalNoAi = (entity as? Mob)?.isNoAi == true,
                    originalNoGravity = entity.isNoGravity,
                    velocity = entity.deltaMovement,
                    position = entity.position(),
                    expireTick = Long.MAX_VALUE,
                    lockPosition = false,
                    disableAi = false,
                    disableGravity = false
                )
            }
        }
    }
}
