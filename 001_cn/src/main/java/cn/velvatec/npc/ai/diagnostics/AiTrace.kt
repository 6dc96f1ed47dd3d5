/*
 * Keeps a ring of recent AI decision lines for each entity in a concurrent map, with each deque
 * locked on itself while it is written or copied. record logs the line and appends it, recent
 * takes a snapshot, and clearEntity forgets the entity.
 */
package cn.velvatec.npc.ai.diagnostics

import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

/** The last [CAPACITY] AI decisions of each entity (target picked, cleared, ...), also logged at debug. */
object AiTrace {
    private const val CAPACITY = 32
    private val LOGGER = LoggerFactory.getLogger(AiTrace::class.java)
    private val traces = ConcurrentHashMap<UUID, ArrayDeque<String>>()

    fun record(entityId: UUID, gameTime: Long, message: String) {
        LOGGER.debug("[AiTrace] entity={} tick={} {}", entityId, gameTime, message)
        val trace = traces.computeIfAbsent(entityId) { ArrayDeque() }
        synchronized(trace) {
            // At capacity the oldest line is dropped first, so a deque never holds more than 32
            // entries.
            if (trace.size >= CAPACITY) trace.removeFirst()
            trace.addLast("$gameTime $message")
        }
    }

    fun recent(entityId: UUID): List<String> = traces[entityId]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    fun clearEntity(entityId: UUID) {
        traces.remove(entityId)
    }
}
