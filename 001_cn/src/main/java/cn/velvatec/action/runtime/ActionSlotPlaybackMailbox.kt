/*
 * Buffers playback requests per slot until a receiver polls them. Each slot's queue is capped, and
 * a request is refused if its trimmed id is already queued or was recently consumed. A slot exists
 * while it is declared through replaceDeclaredSlots or has registered receivers. pendingRequestIds
 * mirrors the ids sitting in the queues and is rebuilt whenever whole queues are discarded. poll
 * and cancelPending move ids into a bounded set of recently seen ids.
 */
package cn.velvatec.action.runtime

import java.util.ArrayDeque

internal class ActionSlotPlaybackMailbox {
    private val declaredSlots = linkedSetOf<String>()
    /**
     * Reference count per slot: registering twice needs two unregister calls before hasReceiver
     * turns false.
     */
    private val receiverCounts = linkedMapOf<String, Int>()
    private val pending = linkedMapOf<String, ArrayDeque<ActionSlotPlaybackRequest>>()
    private val pendingRequestIds = linkedSetOf<String>()
    /**
     * Insertion-ordered, so removing first() evicts the oldest remembered id once more than 1024
     * are held.
     */
    private val recentRequestIds = linkedSetOf<String>()

    fun replaceDeclaredSlots(slotIds: Set<String>) {
        declaredSlots.clear()
        declaredSlots += slotIds
        // Keeps only the queues of slots still declared or with a live receiver; the requests in
        // other queues are discarded.
        pending.keys.retainAll(declaredSlots + receiverCounts.keys)
        rebuildPendingRequestIds()
    }

    fun register(slotId: String) {
        receiverCounts[slotId] = (receiverCounts[slotId] ?: 0) + 1
    }

    fun unregister(slotId: String) {
        val count = receiverCounts[slotId] ?: return
        if (count > 1) {
            receiverCounts[slotId] = count - 1
            return
        }

        receiverCounts.remove(slotId)
        // A declared slot keeps its queue after its last receiver leaves, so its requests wait for
        // a new receiver.
        if (slotId !in declaredSlots) {
            if (pending.remove(slotId) != null) {
                rebuildPendingRequestIds()
            }
        }
    }

    fun hasSlot(slotId: String): Boolean {
        return slotId in declaredSlots || hasReceiver(slotId)
    }

    fun hasReceiver(slotId: String): Boolean {
        return (receiverCounts[slotId] ?: 0) > 0
    }

    fun canEnqueue(slotId: String): Boolean {
        val queue = pending[slotId]
        return queue == null || queue.size < MAX_PENDING_PER_SLOT
    }

    fun hasPendingAction(packId: String, actionId: String): Boolean {
        return pending.values.any { queue ->
            queue.any { request ->
                request.packId == packId && request.actionId == actionId
            }
        }
    }

    fun enqueue(request: ActionSlotPlaybackRequest): Boolean {
        val requestId = request.requestId.trim()
        // A blank id skips duplicate detection entirely, so any number of requests without an id
        // can be queued.
        if (
            requestId.isNotEmpty() &&
            (requestId in pendingRequestIds || requestId in recentRequestIds)
        ) {
            return false
        }
        // Queues even for a slot that is neither declared nor registered; canEnqueue answers the
        // cap question without creating a queue.
        val queue = pending.getOrPut(request.slotId) { ArrayDeque() }
        if (queue.size >= MAX_PENDING_PER_SLOT) {
            return false
        }
        queue.addLast(request)
        if (requestId.isNotEmpty()) pendingRequestIds += requestId
        return true
    }

    fun poll(slotId: String): ActionSlotPlaybackRequest? {
        val queue = pending[slotId] ?: return null
        val request = queue.pollFirst()
        // Empty queues are removed so that pending holds only non-empty queues, which isEmpty
        // relies on.
        if (queue.isEmpty()) pending.remove(slotId)
        if (request != null) {
            val requestId = request.requestId
                .trim()
            if (requestId.isNotEmpty()) {
                pendingRequestIds -= requestId
                // A consumed id stays blocked from re-enqueueing until 1024 newer ids push it out.
                recentRequestIds += requestId
                while (recentRequestIds.size > MAX_REMEMBERED_REQUEST_IDS) {
                    recentRequestIds.remove(recentRequestIds.first())
                }
            }
        }
        return request
    }

    fun cancelPending(requestId: String): Boolean {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) return false
        var removed = false
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val (_, queue) = iterator.next()
            // Scans every slot's queue, because the id alone does not say which slot holds the
            // request.
            if (queue.removeIf { request -> request.requestId.trim() == normalizedRequestId }) {
                removed = true
            }
            if (queue.isEmpty()) iterator.remove()
        }
        if (removed) {
            pendingRequestIds -= normalizedRequestId
            // A cancelled id is remembered like a polled one, so it cannot be queued again right
            // away.
            recentRequestIds += normalizedRequestId
            while (recentRequestIds.size > MAX_REMEMBERED_REQUEST_IDS) {
                recentRequestIds.remove(recentRequestIds.first())
            }
        }
        return removed
    }

    private fun rebuildPendingRequestIds() {
        pendingRequestIds.clear()
        pending.values.forEach { queue ->
            queue.forEach { request ->
                pendingRequestIds += request.requestId.trim()
            }
        }
        // Drops the entry that id-less requests add, so the set holds only real ids, as enqueue
        // does.
        pendingRequestIds.remove("")
    }

    fun isEmpty(): Boolean {
        return declaredSlots.isEmpty() && receiverCounts.isEmpty() && pending.isEmpty()
    }

    companion object {
        private const val MAX_PENDING_PER_SLOT = 256
        private const val MAX_REMEMBERED_REQUEST_IDS = 1024
    }
}
