/*
 * Caches NpcSearchVision ray counts by NPC and target UUID, so a second query in the same world
 * tick reuses the first result. A query in a new tick casts again and overwrites the entry.
 */
package cn.velvatec.npc.ai.searching.vision

import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/** Visible ray counts, cast at most once per NPC, target and tick. */
object NpcSearchVisionCache {
    private data class Sample(val tick: Long, val visibleRays: Int)

    private val samples = ConcurrentHashMap<UUID, ConcurrentHashMap<UUID, Sample>>()

    fun visibleRayCount(npc: BlankNpcEntity, target: LivingEntity, worldTick: Long): Int {
        val byTarget = samples.computeIfAbsent(npc.uuid) { ConcurrentHashMap() }
        val cached = byTarget[target.uuid]
        /**
         * Only an exact tick match counts; a sample from any other tick, earlier or later, is cast
         * again.
         */
        if (cached != null && cached.tick == worldTick) return cached.visibleRays
        val rays = NpcSearchVision.visibleRayCount(npc, target)
        byTarget[target.uuid] = Sample(worldTick, rays)
        return rays
    }

    /** Forgets what [entity] saw. */
    fun clear(entity: Entity) {
        samples.remove(entity.uuid)
    }

    /** Forgets [entity] as something seen. */
    fun clearTarget(entity: Entity) {
        samples.values.forEach { it.remove(entity.uuid) }
    }
}
