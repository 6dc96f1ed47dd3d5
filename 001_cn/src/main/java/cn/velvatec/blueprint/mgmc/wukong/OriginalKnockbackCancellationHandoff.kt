/*
 * Keeps, for each thread, a queue of game-tick marks per entity. mark appends a mark and consume
 * removes the oldest one, reporting whether one existed. Both calls prune stale marks first, so a
 * mark can be consumed only within MAX_PENDING_AGE_TICKS ticks and only on the thread that made
 * it.
 */
package cn.velvatec.blueprint.mgmc.wukong

import java.util.UUID

import kotlin.collections.ArrayDeque

class OriginalKnockbackCancellationHandoff {
    private val pending = ThreadLocal<MutableMap<UUID, ArrayDeque<Long>>>()

    fun mark(entityId: UUID, gameTime: Long) {
        // The map is created lazily and only by mark, so consume on a fresh thread returns false
        // at once.
        val requests = pending.get() ?: LinkedHashMap<UUID, ArrayDeque<Long>>().also { pending.set(it) }
        pruneExpired(requests, gameTime)
        val entityRequests = requests.getOrPut(entityId) { ArrayDeque() }
        entityRequests.addLast(gameTime)
        // At most MAX_PENDING_PER_ENTITY marks are kept; the oldest ones are dropped first.
        while (entityRequests.size > MAX_PENDING_PER_ENTITY) {
            entityRequests.removeFirst()
        }
    }

    fun consume(entityId: UUID, gameTime: Long): Boolean {
        val requests = pending.get() ?: return false
        pruneExpired(requests, gameTime)
        val entityRequests = requests[entityId]
        if (entityRequests.isNullOrEmpty()) {
            cleanupIfEmpty(requests)
            return false
        }

        // Marks are used first in, first out.
        entityRequests.removeFirst()
        if (entityRequests.isEmpty()) {
            requests.remove(entityId)
        }
        cleanupIfEmpty(requests)
        return true
    }

    // Drops marks older than MAX_PENDING_AGE_TICKS (or from the future) and entities left without marks.
    private fun pruneExpired(requests: MutableMap<UUID, ArrayDeque<Long>>, gameTime: Long) {
        val entityIterator = requests.entries.iterator()
        while (entityIterator.hasNext()) {
            val entityRequests = entityIterator.next().value
            while (entityRequests.isNotEmpty()) {
                val age = gameTime - entityRequests.first()
                // For example, a mark made at tick 100 survives through tick 103 and is dropped at
                // 104. Checking stops at the first mark still in range.
                if (age in 0L..MAX_PENDING_AGE_TICKS) {
                    break
                }
                entityRequests.removeFirst()
            }
            if (entityRequests.isEmpty()) {
                entityIterator.remove()
            }
        }
    }

    private fun cleanupIfEmpty(requests: MutableMap<UUID, ArrayDeque<Long>>) {
        if (requests.isEmpty()) {
            // Clears the thread's value so that an idle thread keeps no empty map.
            pending.remove()
        }
    }

    private companion object {
        const val MAX_PENDING_AGE_TICKS = 3L
        const val MAX_PENDING_PER_ENTITY = 8
    }
}
