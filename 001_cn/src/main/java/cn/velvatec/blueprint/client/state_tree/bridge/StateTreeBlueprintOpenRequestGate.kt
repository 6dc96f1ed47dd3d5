/*
 * Tracks at most one outstanding request to open a state tree blueprint, for either a tree element
 * or a subgraph. Each begin call replaces whatever was pending with a fresh id, and consume
 * accepts a response only when its id matches and both tree ids still equal the pending one.
 * Default ids come from one counter shared by every gate, starting at 1.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind

import java.util.concurrent.atomic.AtomicLong

class StateTreeBlueprintOpenRequestGate(
    private val nextRequestId: () -> Long = { IDS.incrementAndGet() }
) {
    data class PendingRequest(
        val requestId: Long,
        val treeId: String,
        val elementKind: StateTreeEditorElementKind? = null,
        val elementId: String = "",
        val mergeElementBinding: Boolean = false
    )

    private var pending: PendingRequest? = null

    // Only element requests set mergeElementBinding; subgraph requests keep the defaults.
    fun beginElement(treeId: String, elementKind: StateTreeEditorElementKind, elementId: String): Long {
        val requestId = nextRequestId()
        pending = PendingRequest(
            requestId = requestId,
            treeId = treeId,
            elementKind = elementKind,
            elementId = elementId,
            mergeElementBinding = true
        )
        return requestId
    }

    fun beginSubGraph(treeId: String): Long {
        val requestId = nextRequestId()
        pending = PendingRequest(requestId = requestId, treeId = treeId)
        return requestId
    }

    fun consume(requestId: Long, responseTreeId: String, currentTreeId: String): PendingRequest? {
        val current = pending ?: return null
        // Zero or negative ids never match, so a caller can pass 0 to mean no request.
        if (requestId <= 0L || requestId != current.requestId) {
            return null
        }
        // A matching id always clears the pending request, even if the tree no longer matches.
        pending = null
        // With pending tree "a", response "a" and current "b", this returns null after the pending
        // request is already cleared.
        return current.takeIf {
            responseTreeId == it.treeId && currentTreeId == it.treeId
        }
    }

    fun invalidate() {
        pending = null
    }

    private companion object {
        val IDS = AtomicLong()
    }
}
