/*
 * Decides which playback requests are active and visible. Every request first gets a default
 * inactive decision. Candidates are then grouped by layer and checked newest first. Each one stays
 * visible only if no request already accepted in its layer fully covers its scope. The result is a
 * plan keyed by request id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduling

object AnimationPlaybackRequestScheduler {
    /**
     * Orders by order, then by id on ties. The scheduler reverses it, so orders 3 and 5 are
     * checked as 5 first.
     */
    private val requestComparator = compareBy<PlaybackRequest> { it.order }
        .thenBy { it.id }

    fun schedule(requests: List<PlaybackRequest>): PlaybackRequestPlan {
        if (requests.isEmpty()) return PlaybackRequestPlan()
        // The linked map keeps ids in input order. A repeated id keeps its first position but
        // takes the later request's decision.
        val decisions = linkedMapOf<Int, PlaybackRequestDecision>()
        requests.forEach { request ->
            decisions[request.id] = PlaybackRequestDecision(
                id = request.id,
                sequence = request.order,
            )
        }

        requests
            .filter { it.isCandidate }
            .groupBy { it.layer }
            .values
            .forEach { layerRequests ->
                val accepted = mutableListOf<PlaybackRequest>()
                // Newest requests first; a request whose scope is fully covered by an already accepted one is replaced.
                layerRequests
                    .sortedWith(requestComparator.reversed())
                    .forEach { request ->
                        val visible = accepted.none { it.scope.fullyCovers(request.scope) }
                        // Only accepted requests go into the list, so a replaced request never
                        // hides a later one.
                        if (visible) accepted += request
                        // A restart needs a visible, requested one-shot. A one-shot kept alive but
                        // not requested stays active and does not restart.
                        decisions[request.id] = PlaybackRequestDecision(
                            id = request.id,
                            active = visible,
                            visible = visible,
                            restartThisFrame = visible && request.requested && request.isOneShot,
                            sequence = request.order,
                            releaseReason = if (visible) "" else "replaced",
                        )
                    }
            }

        // Non-candidates keep their defaults: inactive, invisible, with an empty release reason.
        return PlaybackRequestPlan(decisions)
    }
}
