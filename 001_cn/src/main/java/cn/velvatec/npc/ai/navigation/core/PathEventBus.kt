package cn.velvatec.npc.ai.navigation.core

import cn.velvatec.npc.ai.navigation.following.GapDetector
import cn.velvatec.npc.ai.navigation.following.PathTraversalEvent
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.core.BlockPos
import org.slf4j.LoggerFactory

/**
 * Path following events, to the listeners of all entities and to those of the event's entity.
 * A listener that throws is logged and the others still run.
 */
object PathEventBus {
    private val LOGGER = LoggerFactory.getLogger(PathEventBus::class.java)

    sealed class PathEvent {
        abstract val entityId: UUID

        data class Completed(override val entityId: UUID, val path: Path) : PathEvent()

        /** The path service dropped a running request before it ended. */
        data class Cancelled(override val entityId: UUID, val goal: BlockPos) : PathEvent()

        /** The path should be found again ([reason]: expired, skill denied, end reached with auto replan). */
        data class Replan(override val entityId: UUID, val reason: String, val path: Path) : PathEvent()

        data class Stuck(override val entityId: UUID, val pos: BlockPos, val durationTicks: Int) : PathEvent()

        data class GapDetected(override val entityId: UUID, val gap: GapDetector.GapInfo) : PathEvent()

        data class TraversalRequest(
            override val entityId: UUID,
            val edgeTag: Path.EdgeTag,
            val pos: BlockPos,
            val nextPos: BlockPos?,
            val safetyCheck: PathTraversalEvent.SafetyCheck,
        ) : PathEvent()

        data class TraversalResult(
            override val entityId: UUID,
            val edgeTag: Path.EdgeTag,
            val decision: SkillAvailabilityProvider.Decision,
            val executed: Boolean,
        ) : PathEvent()
    }

    /**
     * Copy-on-write lists, so a listener may subscribe during an emit without disturbing the loop
     * in progress.
     */
    private val globalListeners = CopyOnWriteArrayList<(PathEvent) -> Unit>()
    private val entityListeners = ConcurrentHashMap<UUID, CopyOnWriteArrayList<(PathEvent) -> Unit>>()

    fun subscribe(listener: (PathEvent) -> Unit) {
        globalListeners += listener
    }

    fun subscribe(entityId: UUID, listener: (PathEvent) -> Unit) {
        // computeIfAbsent creates an entity's list atomically, even under concurrent first
        // subscriptions.
        entityListeners.computeIfAbsent(entityId) { CopyOnWriteArrayList() } += listener
    }

    fun emit(event: PathEvent) {
        LOGGER.debug("[PathEvent] {}", event)
        // A fresh list: global listeners run first, then the entity's, each in subscription order.
        // Listeners added during this emit do not get this event.
        val listeners = globalListeners + (entityListeners[event.entityId] ?: emptyList())
        for (listener in listeners) {
            try {
                listener(event)
            } catch (e: Exception) {
                LOGGER.warn("[PathEvent] listener failed on {}", event, e)
            }
        }
    }

    /** Drops the listeners of one entity (it was removed). */
    fun cleanup(entityId: UUID) {
        // Global listeners are kept. Only this entity's own listeners are dropped.
        entityListeners.remove(entityId)
    }
}
