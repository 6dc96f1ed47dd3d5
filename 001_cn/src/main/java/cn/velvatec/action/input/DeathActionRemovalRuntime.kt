package cn.velvatec.action.input

import cn.velvatec.action.runtime.PlaybackInstanceManager
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps the body of an entity whose death started a death action until that action has played,
 * then removes it. A death that started no action dies as usual.
 */
object DeathActionRemovalRuntime {
    /**
     * Counted in calls to nextDecision, at most one hold tick per call.
     */
    const val MAX_HOLD_TICKS = 200

    private class Pending(var ticks: Int = 0, var started: Boolean = false)

    private val pending: MutableMap<Any, Pending> = Collections.synchronizedMap(WeakHashMap())

    fun begin(entity: Any, routing: ActionInputRoutingResult) {
        /**
         * Any other routing result leaves the entity to die as usual. Calling again resets the
         * count.
         */
        if (routing.decision == ActionInputRoutingDecision.ACTION_SUBMITTED) pending[entity] = Pending()
    }

    @JvmStatic
    fun nextDecision(entity: Any): DeathActionCleanupDecision {
        // Entities never begun, or already removed, get NORMAL.
        val state = pending[entity] ?: return DeathActionCleanupDecision.NORMAL
        // Any action instance on the entity counts, not only the one its death started.
        val playing = PlaybackInstanceManager.actionInstanceIds(entity).isNotEmpty()
        if (playing) state.started = true
        state.ticks += 1
        // Held while the action waits to start or plays; gone once it has ended or waited too long.
        if ((playing || !state.started) && state.ticks < MAX_HOLD_TICKS) return DeathActionCleanupDecision.HOLD
        pending.remove(entity)
        return DeathActionCleanupDecision.REMOVE_NOW
    }
}
