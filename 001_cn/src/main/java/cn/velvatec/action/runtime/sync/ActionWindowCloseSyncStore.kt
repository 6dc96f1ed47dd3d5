/*
 * Holds received close records until a consumer acknowledges them or they exceed a 30-second age.
 * Records are keyed by session, owner, source node, request sequence and token, window id and
 * cycle. Queries first prune expired entries, then return the matching records in playback order.
 * Acknowledging removes a record only if the stored entry is still that exact record.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.sameActionPlaybackRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps received close facts until they are acknowledged or older than the store TTL.
 */
object ActionWindowCloseSyncStore {
    private val pending = ConcurrentHashMap<Key, ReceivedActionWindowCloseSync>()

    /**
     * That is 30 seconds; an entry received at t is dropped on the first query where now minus t
     * exceeds 30,000,000,000, so an entry exactly 30 s old is kept.
     */
    private const val MAX_AGE_NANOS = 30_000_000_000L

    fun accept(close: ActionWindowCloseSync, nowNanoTime: Long) {
        // A repeat with the same key replaces the stored entry and restarts its age. The key
        // leaves out pack, action and animation time, so records differing only in those overwrite
        // each other.
        pending[Key.from(close)] = ReceivedActionWindowCloseSync(close, nowNanoTime)
    }

    fun pending(
        serverSessionId: Long,
        ownerId: String,
        sourceNodeId: String,
        packId: String,
        actionId: String,
        requestSequence: Long,
        requestToken: String,
        nowNanoTime: Long
    ): List<ReceivedActionWindowCloseSync> {
        // Expiry happens only here, so entries stay in memory until some query runs.
        pending.entries.removeIf { nowNanoTime - it.value.receivedNanoTime > MAX_AGE_NANOS }
        return pending.values
            .filter { received ->
                val close = received.close
                // A session id of zero or below matches any session. All other fields must match
                // exactly, and the request is compared through sameActionPlaybackRequest.
                !(
                    (serverSessionId > 0L && close.serverSessionId != serverSessionId) ||
                    close.ownerId != ownerId ||
                    close.sourceNodeId != sourceNodeId ||
                    close.packId != packId ||
                    close.actionId != actionId ||
                    !sameActionPlaybackRequest(
                        close.requestSequence,
                        close.requestToken,
                        requestSequence,
                        requestToken
                    )
                )
            }
            .sortedWith(compareBy({ it.close.cycle }, { it.close.animationTime }, { it.close.windowId.toString() }))
    }

    fun acknowledge(received: ReceivedActionWindowCloseSync) {
        // The two-argument remove succeeds only if the stored value still equals this record. If
        // accept has since stored a newer copy with a different receipt time, that copy stays.
        pending.remove(Key.from(received.close), received)
    }

    internal fun clear() {
        pending.clear()
    }

    private data class Key(
        val serverSessionId: Long,
        val ownerId: String,
        val sourceNodeId: String,
        val requestSequence: Long,
        val requestToken: String,
        val windowId: UUID,
        val cycle: Long
    ) {
        companion object {
            fun from(close: ActionWindowCloseSync): Key = Key(
                serverSessionId = close.serverSessionId,
                ownerId = close.ownerId,
                sourceNodeId = close.sourceNodeId,
                requestSequence = close.requestSequence,
                requestToken = close.requestToken,
                windowId = close.windowId,
                cycle = close.cycle
            )
        }
    }
}
