/*
 * Keeps the latest playback clock anchor received for each owner and source node, so that a later
 * lookup can tie a playback to a remote clock. accept stores each incoming anchor together with
 * the client game time and the caller's nano time. latest reads an anchor back for one playback
 * request, and only while it is younger than thirty seconds. The map is a ConcurrentHashMap, and
 * every write goes through compute, so each key's keep-or-replace decision is made atomically.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.ActionPlaybackStatus
import cn.velvatec.action.runtime.ReceivedActionPlaybackClockAnchor
import cn.velvatec.action.runtime.isAuthoritativeActionPlaybackToken
import cn.velvatec.action.runtime.sameActionPlaybackRequest
import java.util.concurrent.ConcurrentHashMap

internal object ActionPlaybackClockSyncStore {
    /**
     * Thirty seconds in nanoseconds, measured against the caller's nowNanoTime. An older anchor is
     * dropped both by the cleanup sweep and on lookup.
     */
    private const val MAX_AGE_NANOS = 30_000_000_000L
    private const val CLEANUP_THRESHOLD = 256

    private data class Key(val ownerId: String, val sourceNodeId: String)

    private val anchors = ConcurrentHashMap<Key, ReceivedActionPlaybackClockAnchor>()

    fun accept(payload: ActionPlaybackClockSyncPayload, clientGameTime: Long, nowNanoTime: Long) {
        /**
         * The sweep runs only once the map holds 256 entries. It removes stale entries and keeps
         * fresh ones, so the map can still grow past the threshold.
         */
        if (anchors.size >= CLEANUP_THRESHOLD) {
            anchors.entries.removeIf { nowNanoTime - it.value.receivedNanoTime > MAX_AGE_NANOS }
        }
        // A new session always replaces; within a session an older revision is ignored.
        anchors.compute(Key(payload.anchor.ownerId, payload.anchor.sourceNodeId)) { _, current ->
            val received = ReceivedActionPlaybackClockAnchor(payload.anchor, clientGameTime, nowNanoTime)
            when {
                current == null -> received
                current.anchor.sessionId != payload.anchor.sessionId -> received
                // An equal revision also replaces the current anchor, which refreshes its received
                // times.
                payload.anchor.revision >= current.anchor.revision -> received
                else -> current
            }
        }
    }

    fun latest(
        ownerId: String,
        sourceNodeId: String,
        packId: String,
        actionId: String,
        requestSequence: Long,
        requestToken: String,
        nowNanoTime: Long,
    ): ReceivedActionPlaybackClockAnchor? {
        val key = Key(ownerId, sourceNodeId)
        val current = anchors[key] ?: return null
        // Expiry is also checked here, because the sweep in accept skips small maps.
        if (nowNanoTime - current.receivedNanoTime > MAX_AGE_NANOS) {
            // The two-argument remove deletes the entry only if it is still this anchor, so an
            // anchor that accept has just replaced survives.
            anchors.remove(key, current)
            return null
        }
        // A match needs the same pack and action, plus either the same request or an authoritative
        // anchor token whose playback is playing or paused.
        return current.takeIf {
            it.anchor.packId == packId && it.anchor.actionId == actionId && (
                sameActionPlaybackRequest(
                    it.anchor.requestSequence,
                    it.anchor.requestToken,
                    requestSequence,
                    requestToken,
                ) || (
                    isAuthoritativeActionPlaybackToken(it.anchor.requestToken) &&
                        (it.anchor.status == ActionPlaybackStatus.PLAYING || it.anchor.status == ActionPlaybackStatus.PAUSED)
                )
            )
        }
    }

    internal fun clear() {
        anchors.clear()
    }
}
