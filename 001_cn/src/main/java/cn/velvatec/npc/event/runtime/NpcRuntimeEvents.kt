package cn.velvatec.npc.event.runtime

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * The NPC runtime's event bus: combat and target events go to the listeners of all NPCs and to
 * those of the event's NPC. A listener that throws is logged; the others still run.
 */
object NpcRuntimeEvents {
    private val LOGGER = LoggerFactory.getLogger(NpcRuntimeEvents::class.java)

    /**
     * Copy-on-write lists let listeners be added while an event is being dispatched without
     * disturbing that dispatch.
     */
    private val combatListeners = CopyOnWriteArrayList<(NpcCombatRuntimeEvent) -> Unit>()
    private val targetListeners = CopyOnWriteArrayList<(NpcTargetRuntimeEvent) -> Unit>()
    private val entityCombatListeners = ConcurrentHashMap<UUID, CopyOnWriteArrayList<(NpcCombatRuntimeEvent) -> Unit>>()

    fun onCombatAny(listener: (NpcCombatRuntimeEvent) -> Unit) {
        combatListeners += listener
    }

    fun onCombat(entityId: UUID, listener: (NpcCombatRuntimeEvent) -> Unit) {
        entityCombatListeners.computeIfAbsent(entityId) { CopyOnWriteArrayList() } += listener
    }

    fun onTargetAny(listener: (NpcTargetRuntimeEvent) -> Unit) {
        targetListeners += listener
    }

    fun emitCombat(event: NpcCombatRuntimeEvent) {
        // The combined list is a copy: global listeners run first, then this NPC's, and a listener
        // added meanwhile applies from the next event.
        dispatch(event, combatListeners + (entityCombatListeners[event.entityId] ?: emptyList()))
    }

    fun emitTarget(event: NpcTargetRuntimeEvent) {
        // Target events have no per-NPC listeners; every target listener sees every NPC's events.
        dispatch(event, targetListeners)
    }

    /** Drops the listeners of one NPC (it was removed). */
    fun cleanup(entityId: UUID) {
        // A later onCombat for the same id starts a fresh list.
        entityCombatListeners.remove(entityId)
    }

    private fun <E : Any> dispatch(event: E, listeners: List<(E) -> Unit>) {
        LOGGER.debug("[NpcRuntimeEvent] {}", event)
        for (listener in listeners) {
            try {
                listener(event)
            } catch (e: Exception) {
                LOGGER.warn("[NpcRuntimeEvent] listener failed on {}", event, e)
            }
        }
    }
}
