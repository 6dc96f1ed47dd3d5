/*
 * Keeps collision events and commit callbacks in a caller-supplied mutable map under fixed keys.
 * `enqueue` adds events, dropping repeats unless told otherwise, and can add one callback.
 * `drainEvents` hands back the queued events and clears them. `commit` runs the queued callbacks
 * and clears them. `cancel` sets a flag that makes later enqueues and commits do nothing until
 * `reset` clears every key. Values are stored untyped and cast back on read, so nothing else may
 * put other types under these keys.
 */
package cn.velvatec.action.runtime.blueprint

import cn.tallenia.spark_core.gas.HitboxWindowRuntime
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

@Suppress("UNCHECKED_CAST")
object ActionHitboxCollisionRuntime {
    private const val EVENTS_KEY = "action_hitbox_collision_events"
    private const val COMMITS_KEY = "action_hitbox_collision_commits"
    private const val CANCELLED_KEY = "action_hitbox_collision_cancelled"
    private const val SEEN_EVENTS_KEY = "action_hitbox_collision_seen_events"

    @JvmStatic
    fun reset(state: MutableMap<String, Any?>) {
        state.remove(EVENTS_KEY)
        state.remove(COMMITS_KEY)
        state.remove(CANCELLED_KEY)
        state.remove(SEEN_EVENTS_KEY)
    }

    @JvmStatic
    @JvmOverloads
    fun enqueue(
        state: MutableMap<String, Any?>,
        events: List<ActionHitboxCollisionEvent>,
        commit: Runnable?,
        deduplicate: Boolean = true
    ) {
        // Once cancelled, nothing is queued and no seen keys are recorded.
        if (isCancelled(state)) {
            return
        }
        // With deduplication, only events whose key was not seen before in this state are queued
        val nextEvents = if (deduplicate) {
            val seen = seenEvents(state)
            // `add` returns false for a key already present. Two hits with the same object type,
            // entity 5 and a null window keep only the first. The seen set outlives drains and is
            // cleared only by `reset`.
            events.filter { seen.add(it.eventKey()) }
        } else {
            events
        }
        eventQueue(state).addAll(nextEvents)
        if (commit != null) {
            commitQueue(state).add(commit)
        }
    }

    @JvmStatic
    fun drainEvents(state: MutableMap<String, Any?>): List<ActionHitboxCollisionEvent> {
        // Copying before removal detaches the result from the state. With no queue, the result is
        // an empty list.
        val result = (eventQueueOrNull(state) ?: emptyList()).toList()
        state.remove(EVENTS_KEY)
        return result
    }

    @JvmStatic
    fun cancel(state: MutableMap<String, Any?>) {
        state[CANCELLED_KEY] = true
        // Seen keys stay in place, so the same hits are still dropped after a `reset`-free cancel.
        state.remove(EVENTS_KEY)
        state.remove(COMMITS_KEY)
    }

    @JvmStatic
    fun commit(state: MutableMap<String, Any?>) {
        val commits = (commitQueueOrNull(state) ?: emptyList()).toList()
        // The queue is removed before the cancel check, so callbacks from a cancelled run are
        // discarded rather than kept for a later commit.
        state.remove(COMMITS_KEY)
        if (isCancelled(state)) {
            return
        }
        commits.forEach { it.run() }
    }

    @JvmStatic
    fun isCancelled(state: Map<String, Any?>): Boolean {
        return state[CANCELLED_KEY] == true
    }

    private fun eventQueue(state: MutableMap<String, Any?>): MutableList<ActionHitboxCollisionEvent> {
        return state.getOrPut(EVENTS_KEY) { mutableListOf<ActionHitboxCollisionEvent>() } as MutableList<ActionHitboxCollisionEvent>
    }

    private fun eventQueueOrNull(state: Map<String, Any?>): List<ActionHitboxCollisionEvent>? {
        return state[EVENTS_KEY] as? MutableList<ActionHitboxCollisionEvent>
    }

    private fun commitQueue(state: MutableMap<String, Any?>): MutableList<Runnable> {
        return state.getOrPut(COMMITS_KEY) { mutableListOf<Runnable>() } as MutableList<Runnable>
    }

    private fun commitQueueOrNull(state: Map<String, Any?>): List<Runnable>? {
        return state[COMMITS_KEY] as? MutableList<Runnable>
    }

    private fun seenEvents(state: MutableMap<String, Any?>): MutableSet<CollisionEventKey> {
        return state.getOrPut(SEEN_EVENTS_KEY) { linkedSetOf<CollisionEventKey>() } as MutableSet<CollisionEventKey>
    }

    private fun ActionHitboxCollisionEvent.eventKey(): CollisionEventKey {
        return CollisionEventKey(objectType, otherEntityId, otherWindow)
    }

    /**
     * The key leaves out position, fields, payload and current window, so hits that differ only
     * there count as duplicates.
     */
    private data class CollisionEventKey(
        val objectType: HitboxWindowRuntime.CollisionObjectType,
        val otherEntityId: Int,
        val otherWindow: HitboxWindowRuntime.WindowKey?
    )
}
